// Stands in for NoHttp's com.yanzhenjie.nohttp.RequestMethod (library not served): the HTTP method
// of a Request; the app only sends GET.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET
}
