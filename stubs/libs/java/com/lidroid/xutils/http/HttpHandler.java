// Stand-in for xUtils 2's HttpHandler: one download to a file, run on a worker thread, reporting on the main thread until cancel() (replacement written from its callers here).
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler implements Runnable {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final File target;
    private final RequestCallBack<File> callback;
    private volatile boolean cancelled;

    public HttpHandler(String url, File target, RequestCallBack<File> callback) {
        this.url = url;
        this.target = target;
        this.callback = callback;
    }

    // After cancel() no callback runs any more and the transfer stops at its next block.
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() >= 300) {
                throw new HttpException(c.getResponseCode() + " " + c.getResponseMessage(), null);
            }
            long total = c.getContentLengthLong();
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long current = 0, reported = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) != -1 && !cancelled; ) {
                    out.write(buf, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (now - reported >= 300) {
                        reported = now;
                        final long done = current;
                        post(() -> callback.onLoading(total, done, false));
                    }
                }
            }
            // onSuccess gets an empty ResponseInfo here, whereas xUtils fills ResponseInfo's
            // result with the downloaded file.
            post(() -> callback.onSuccess(new ResponseInfo<>()));
        } catch (IOException e) {
            HttpException he = e instanceof HttpException ? (HttpException) e : new HttpException(e.toString(), e);
            post(() -> callback.onFailure(he, he.getMessage()));
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void post(Runnable r) {
        MAIN.post(() -> {
            if (!cancelled) {
                r.run();
            }
        });
    }
}
