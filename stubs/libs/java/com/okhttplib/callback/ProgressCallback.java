// Stand-in for okhttplib's ProgressCallback: upload progress and result, called on the main thread (replacement written from its callers here).
package com.okhttplib.callback;

import com.okhttplib.HttpInfo;

public abstract class ProgressCallback {

    public abstract void onProgressMain(int percent, long bytesWritten, long totalBytes, boolean done);

    // msg: the server's reply, or the error when the request failed
    public abstract void onResponseMain(String msg, HttpInfo info);
}
