// Stands in for NoHttp's com.yanzhenjie.nohttp.rest.Response (library not served): the decoded
// body, the status code, the time taken, and the exception when no answer came.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;

public class Response<T> {

    private final T result;
    private final Headers headers;
    private final long networkMillis;
    private final Exception exception;

    public Response(T result, int responseCode, long networkMillis, Exception exception) {
        this.result = result;
        this.headers = new Headers(responseCode);
        this.networkMillis = networkMillis;
        this.exception = exception;
    }

    public T get() {
        return result;
    }

    public Headers getHeaders() {
        return headers;
    }

    public long getNetworkMillis() {
        return networkMillis;
    }

    /** Nothing is cached (see CacheMode), so an answer always comes from the network. */
    public boolean isFromCache() {
        return false;
    }

    public Exception getException() {
        return exception;
    }
}
