// Stands in for NoHttp's com.yanzhenjie.nohttp.Priority (library not served): the order in which
// CCKit's queue runs waiting requests, higher first.
package com.yanzhenjie.nohttp;

public enum Priority {
    DEFAULT, HIGHEST
}
