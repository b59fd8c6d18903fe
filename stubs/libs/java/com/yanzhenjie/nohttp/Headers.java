// Stands in for NoHttp's com.yanzhenjie.nohttp.Headers (library not served): the answer's status
// line, the only part of the headers the app reads.
package com.yanzhenjie.nohttp;

public class Headers {

    private final int responseCode;

    public Headers(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
