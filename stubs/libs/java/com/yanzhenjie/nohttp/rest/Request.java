// Stands in for NoHttp's com.yanzhenjie.nohttp.rest.Request (library not served): URL, method,
// query parameters, timeouts of one HTTP request, and how its body becomes a String
// or a Bitmap. CCKit runs it.
package com.yanzhenjie.nohttp.rest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;

import java.nio.charset.StandardCharsets;

public class Request<T> {

    private final String url;
    private final RequestMethod method;
    private final Class<T> resultType;
    private final StringBuilder query = new StringBuilder();
    private int connectTimeout = 10000;
    private int readTimeout = 10000;

    /** resultType is String or Bitmap. */
    public Request(String url, RequestMethod method, Class<T> resultType) {
        this.url = url;
        this.method = method;
        this.resultType = resultType;
    }

    /** Appends key=value (URL-encoded) to the query, in call order. */
    public Request<T> add(String key, String value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(Uri.encode(key)).append('=').append(Uri.encode(value));
        return this;
    }

    public Request<T> add(String key, int value) {
        return add(key, String.valueOf(value));
    }

    /** The URL with the added parameters; a URL already ending in ? or & gets no second one. */
    public String url() {
        if (query.length() == 0) {
            return url;
        }
        String separator = url.endsWith("?") || url.endsWith("&") ? "" : url.contains("?") ? "&" : "?";
        return url + separator + query;
    }

    public RequestMethod getRequestMethod() {
        return method;
    }

    public Class<T> getResultType() {
        return resultType;
    }

    public Request<T> setConnectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Request<T> setReadTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /** CCKit runs one request at a time in the order added; the only caller cancels all others first. */
    public Request<T> setPriority(Priority priority) {
        return this;
    }

    /** Nothing is cached: the only mode, NONE_CACHE_REQUEST_NETWORK, is what every request does. */
    public Request<T> setCacheMode(CacheMode cacheMode) {
        return this;
    }

    /** A body that is not an image gives a null Bitmap. */
    public T parseResponse(byte[] body) {
        if (resultType == Bitmap.class) {
            return resultType.cast(BitmapFactory.decodeByteArray(body, 0, body.length));
        }
        return resultType.cast(new String(body, StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return method + " " + url();
    }
}
