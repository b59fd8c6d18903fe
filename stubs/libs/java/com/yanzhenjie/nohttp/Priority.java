// Stands in for NoHttp's com.yanzhenjie.nohttp.Priority (library not served): a request's priority,
// which CCKit's one-at-a-time queue does not need.
package com.yanzhenjie.nohttp;

public enum Priority {
    HIGHEST
}
