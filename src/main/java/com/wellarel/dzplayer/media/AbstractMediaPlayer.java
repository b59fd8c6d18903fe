/*
 * Holds one listener per playback event and fires them for subclasses. Each setter replaces the
 * previous listener in its slot, and passing null clears it. Subclasses report events only through
 * the protected final notify methods. Each notify method calls the listener if one is set and
 * otherwise drops the event silently, so an event raised before a listener is attached is lost
 * rather than queued.
 */
package com.wellarel.dzplayer.media;

/***
 * 播放器基类,其余继承此基础实现
 */
public abstract class AbstractMediaPlayer implements IDZMediaPlayer {

    private OnPreparingListener mOnPreparingListener;
    private OnPreparedListener mOnPreparedListener;
    private OnPlayingListener mOnPlayingListener;
    private OnErrorListener mOnErrorListener;
    private OnStopListener mOnStopListener;

    public final void setOnPreparingListener(OnPreparingListener listener) {
        mOnPreparingListener = listener;
    }

    public final void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public final void setOnPlayingListener(OnPlayingListener listener) {
        mOnPlayingListener = listener;
    }

    public final void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public final void setOnStopListener(OnStopListener listener) {
        mOnStopListener = listener;
    }

    /**
     * Clears all five slots at once, so events fired afterwards reach no one; DZMediaPlayer calls
     * this from release.
     */
    public void resetListeners() {
        mOnPlayingListener = null;
        mOnPreparingListener = null;
        mOnPreparedListener = null;
        mOnErrorListener = null;
        mOnStopListener = null;
    }

    protected final void notifyOnPreparing() {
        if (mOnPreparingListener != null) {
            mOnPreparingListener.onPreparing();
        }
    }

    protected final void notifyOnPrepared() {
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared();
        }
    }

    protected final void notifyOnPlaying() {
        if (mOnPlayingListener != null) {
            mOnPlayingListener.onPlaying();
        }
    }

    protected final void notifyOnError(int code, int tag, String message) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(code, tag, message);
        }
    }

    protected final void notifyOnStop() {
        if (mOnStopListener != null) {
            mOnStopListener.onPlayStop();
        }
    }
}
