// Stand-in for xUtils 2's HttpUtils: starts file downloads over HttpURLConnection on a small thread pool (replacement written from its callers here).
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    public HttpHandler download(String url, String target, RequestCallBack<File> callback) {
        HttpHandler handler = new HttpHandler(url, new File(target), callback);
        POOL.execute(handler);
        return handler;
    }
}
