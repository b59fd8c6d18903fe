/*
 * Wraps a native FFmpeg-based player and turns its callbacks into listener events on a Looper
 * thread. Control calls go straight to private native methods. Native code reports events through
 * postEventFromNative, which unwraps a weak reference to the player and posts a Message to its
 * EventHandler. handleMessage then maps the message code to the matching notify method of
 * AbstractMediaPlayer. Listeners therefore run on the thread whose Looper was current when the
 * player was created, or else on the main thread.
 */
package com.wellarel.dzplayer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

/***
 * 网络媒体播放器,基于FFMPEG
 */
public class DZMediaPlayer extends AbstractMediaPlayer {
    private static final String TAG = "DZMediaPlayer";

    static {
        // Loads both libraries in this order, then runs native_init once when the class is first
        // loaded, before any instance is built.
        final String[] libs = {"dzplayer", "dzffmpeg"};
        for (String lib : libs) {
            System.loadLibrary(lib);
        }
        native_init();
    }

    /**
     * Never written by the Java code here; handleMessage treats zero as "native player gone" and
     * drops the event.
     */
    private long mNativeContext;
    private EventHandler mEventHandler;

    public DZMediaPlayer(Context context) throws IllegalStateException {
        // Uses the creating thread's Looper if it has one, else the main Looper; with neither,
        // mEventHandler stays null and postEventFromNative drops every event.
        Looper myLooper = Looper.myLooper();
        if (myLooper != null) {//current thread
            mEventHandler = new EventHandler(this, myLooper);
        } else {//MainThread
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                mEventHandler = new EventHandler(this, mainLooper);
            } else {
                mEventHandler = null;
            }
        }

        // Native code gets the player inside a WeakReference, which postEventFromNative unwraps;
        // once the player has been collected, its events are ignored.
        native_setup(new WeakReference<DZMediaPlayer>(this), context);
    }


    @Override
    public void setSurface(Surface surface) {
        _setVideoSurface(surface);
    }

    @Override
    public void setDataSource(String url) {
        _setDataSource(url);
    }

    @Override
    public void start() {
        _start();
    }

    @Override
    public void stop() {
        _stop();
    }

    @Override
    public void release() {
        // Listeners are cleared after the native release, so messages still queued on the handler
        // reach no listener.
        _release();
        resetListeners();
    }

    private static class EventHandler extends Handler {
        private final DZMediaPlayer player;

        public EventHandler(DZMediaPlayer mp, Looper looper) {
            super(looper);
            this.player = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            if (player == null) {
                return;
            }

            if (player.mNativeContext == 0) {
                Log.w(TAG, "mediaplayer went away with unhandled events");
                return;
            }

            // 消息类型由jni层定义
            switch (msg.what) {
                // Codes 1 to 4 map to preparing, prepared, playing and stop; 200 is an error whose
                // arg1, arg2 and obj become code, tag and message; other codes are ignored.
                case 1:
                    player.notifyOnPreparing();
                    break;
                case 2:
                    player.notifyOnPrepared();
                    break;
                case 3:
                    player.notifyOnPlaying();
                    break;
                case 4:
                    player.notifyOnStop();
                    break;
                case 200:
                    player.notifyOnError(msg.arg1, msg.arg2, msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 此方法主要是用来jni层指定给这个方法发送消息
     * @param mediaplayer_ref
     * @param what
     * @param arg1
     * @param arg2
     * @param obj
     */
    private static void postEventFromNative(Object mediaplayer_ref,
                                            int what, int arg1, int arg2, Object obj) {
        DZMediaPlayer mp = (DZMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null) {
            return;
        }

        if (mp.mEventHandler != null) {
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        }
    }

    private native void _setVideoSurface(Surface surface);

    private native void _setDataSource(String url);

    private native void _start();

    private native void _stop();

    private native void _release();

    /***
     * 在使用native实现的方法时,调用此方法需要初始化
     */
    private static native void native_init();

    private native void native_setup(Object mediaplayerThiz,Context context) throws IllegalStateException;
}
