/*
 * Adapts NoHttp's OnResponseListener so that subclasses implement only onSucceed and onFailed;
 * onStart and onFinish do nothing by default.
 */
package com.alririx.xin_ke_dvr.CCkit.callback;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

public abstract class RequestResponseListener<T> implements OnResponseListener<T> {

    @Override
    public void onStart(int what) {
    }

    @Override
    public abstract void onSucceed(int what, Response<T> response);

    @Override
    public abstract void onFailed(int what, Response<T> response);

    @Override
    public void onFinish(int what) {
    }
}
