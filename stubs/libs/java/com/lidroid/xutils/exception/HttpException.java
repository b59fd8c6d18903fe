// Stand-in for xUtils 2's HttpException: why a request failed (replacement written from its callers here).
package com.lidroid.xutils.exception;

import java.io.IOException;

public class HttpException extends IOException {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
