// Stands in for NoHttp's com.yanzhenjie.nohttp.rest.OnResponseListener (library not served).
// Called on the main thread with the request's what: onStart, then onSucceed for any HTTP answer
// or onFailed when none came, then onFinish.
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
