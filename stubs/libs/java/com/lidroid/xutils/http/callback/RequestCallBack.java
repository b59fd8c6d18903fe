// Stand-in for xUtils 2's RequestCallBack: the main-thread callbacks of one request (replacement written from its callers here).
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * This stub has no onStart or onCancelled hooks, unlike xUtils' class.
 */
public abstract class RequestCallBack<T> {

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
