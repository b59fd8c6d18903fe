/*
 * Declares the player contract: five one-method listener types for preparing, prepared, playing,
 * error and stop, plus calls to set source and surface, start, stop and release.
 */
package com.wellarel.dzplayer.media;

import android.view.Surface;

/***
 * 播放器接口,播放器需要实现此接口
 */
public interface IDZMediaPlayer {

    /// 媒体资源准备中的监听
    interface OnPreparingListener {
        void onPreparing();
    }

    /// 媒体文件准备完毕后的监听
    interface OnPreparedListener {
        void onPrepared();
    }

    /// 播放过程中的监听
    interface OnPlayingListener {
        void onPlaying();
    }

    /// 播放发生错误的监听
    interface OnErrorListener {
        /**
         * DZMediaPlayer fills code and tag from the native event's two integers and message from
         * its object's text.
         */
        void onError(int code, int tag, String message);
    }

    /// 播放停止结束时调用
    interface OnStopListener {
        void onPlayStop();
    }


    void setDataSource(String url);

    void setSurface(Surface surface);

    void start();

    void stop();

    void release();

}
