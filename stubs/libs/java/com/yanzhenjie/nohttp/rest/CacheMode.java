// Stands in for NoHttp's com.yanzhenjie.nohttp.rest.CacheMode (library not served). Nothing is
// cached: every request goes to the network, the one mode the app asks for.
package com.yanzhenjie.nohttp.rest;

public enum CacheMode {
    NONE_CACHE_REQUEST_NETWORK
}
