/*
 * Shows a live or network stream in a black frame whose inflated layout holds a surface container,
 * a loading spinner and an error label. The constructor creates a DZMediaPlayer, registers this
 * view as all five of its listeners, and adds a DZSurfaceView whose surface callbacks hand the
 * Surface to the player. Player events move mPlayState through the STATE_ constants and toggle the
 * spinner and the error label. play, rePlay, stop and release drive the player. A URL must be set
 * with setDataSource before play or rePlay, and release clears it again.
 */
package com.wellarel.dzplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.wellarel.dzplayer.R;
import com.wellarel.dzplayer.media.DZMediaPlayer;
import com.wellarel.dzplayer.media.IDZMediaPlayer;

import java.util.concurrent.CountDownLatch;

/***
 * 播放直播流/网络媒体共用此播放器
 */
public class DZLiveVideoView extends FrameLayout
        implements SurfaceListener, IDZMediaPlayer.OnPreparingListener,
        IDZMediaPlayer.OnPreparedListener, IDZMediaPlayer.OnPlayingListener,
        IDZMediaPlayer.OnErrorListener, IDZMediaPlayer.OnStopListener {
    private static final String TAG = "DZLiveVideoView";

    private static final int STATE_NONE = 0;        // 初始状态
    private static final int STATE_PREPARING = 1;   // 准备中
    private static final int STATE_PREPARED = 2;    // 完成准备
    private static final int STATE_PLAYING = 3;     // 播放中
    private static final int STATE_STOPPED = 4;     // 播放停止
    private static final int STATE_ERROR = 5;       // 播放出错


    private DZMediaPlayer mMediaPlayer;
    private String mUrl;
    private ProgressBar mLoadingView;
    private TextView mTvError;
    /**
     * Written by the listener callbacks and by stop and release; isPlaying reads only this value.
     */
    private int mPlayState = STATE_NONE;

    public DZLiveVideoView(Context context) {
        this(context, null);
    }

    public DZLiveVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DZLiveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // createView must run first, because initView looks up views in the layout it inflates.
        createView();
        initMedia();
        initView();
    }

    private void createView() {
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
        inflate(getContext(), R.layout.dz_video_view, this);
    }

    private void initMedia() {
        // All five listeners point back at this view, so player events update mPlayState, the
        // spinner and the error label.
        mMediaPlayer = new DZMediaPlayer(getContext());
        mMediaPlayer.setOnPreparingListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnPlayingListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnStopListener(this);
    }

    private void initView() {
        RelativeLayout container = findViewById(R.id.surface_container);
        mLoadingView = findViewById(R.id.loading);
        mTvError = findViewById(R.id.tv_play_error);
        DZSurfaceView surfaceView = new DZSurfaceView(getContext());
        surfaceView.setSurfaceListener(this);
        // When this surface view's Surface is created, onSurfaceAvailable passes it to the player.
        container.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /***
     * Surface生成时调用,
     * @param surface
     */
    @Override
    public void onSurfaceAvailable(Surface surface) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    /***
     * Surface销毁时调用
     * @param surface
     * @return
     */
    @Override
    public boolean onSurfaceDestroyed(Surface surface) {
        // Only returns true; the player is not told that the surface is gone.
        return true;
    }

    /***
     * Surface尺寸发生变化时调用
     * @param surface
     * @param width
     * @param height
     */
    @Override
    public void onSurfaceSizeChanged(Surface surface, int width, int height) {

    }

    /***
     * 设置播放地址
     * @param url
     */
    public void setDataSource(String url) {
        // The URL is stored even without a player, because play and rePlay check mUrl, not the
        // player.
        mUrl = url;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDataSource(url);
        }
    }

    public String getDataSource() {
        return mUrl;
    }

    public void play() {
        if (mUrl == null) {
            // Starts without checking mPlayState and shows the spinner at once; onPlaying hides it
            // later.
            throw new NullPointerException("url must be not null,use setDatasource(url).");
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        startLoading();
    }

    /***
     * 当前播放器已初始化后使用,使用新的播放链接之前必须使用stop()停止之前的播放流
     */
    public void rePlay() {
        if (mUrl == null) {
            throw new NullPointerException("url must be not null,use setDatasource(url).");
        }

        if (mMediaPlayer == null) {
            throw new NullPointerException("mediaPlayer must be init");
        }

        //停止播放之前,先死等播放状态切换
        startLoading();
        // The calling thread blocks on this latch until the worker thread finds isPlaying false.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        new Thread(() -> {
            // Stops a stream still playing; stop() marks the state stopped at once, since the
            // player's own stop event reaches the blocked calling thread only afterwards.
            do {
                if (this.isPlaying()) {
                    stop();
                }
            } while (this.isPlaying());

            countDownLatch.countDown();
        }).start();

        try {
            countDownLatch.await();
        } catch (Exception e) {
        } finally {
            // Sits in finally, so start runs even if await is interrupted; the exception itself is
            // swallowed.
            mMediaPlayer.start();
        }
    }

    public void stop() {
        mMediaPlayer.stop();
        mPlayState = STATE_STOPPED;
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        // After release, play and rePlay throw until setDataSource is called again.
        mPlayState = STATE_NONE;
        mUrl = null;
    }

    public boolean isPlaying() {
        return mPlayState == STATE_PLAYING;
    }

    /***
     * 开启加载动画
     */
    public void startLoading() {
        // Acts only on an INVISIBLE spinner and also hides the error label; stopLoading acts only
        // on a VISIBLE one, so a GONE spinner is changed by neither.
        if (mLoadingView != null && mLoadingView.getVisibility() == INVISIBLE) {
            mTvError.setVisibility(GONE);
            mLoadingView.setVisibility(VISIBLE);
        }
    }

    /***
     * 隐藏加载动画
     */
    public void stopLoading() {
        if (mLoadingView != null && mLoadingView.getVisibility() == VISIBLE) {
            mLoadingView.setVisibility(INVISIBLE);
        }
    }

    /***
     * 准备中
     */
    @Override
    public void onPreparing() {
        mTvError.setVisibility(GONE);
        // Example: native codes 1, 2 and 3 set states 1, 2 and 3 in turn; the spinner is shown at
        // 1 and hidden at 3.
        mPlayState = STATE_PREPARING;
        startLoading();
    }

    /***
     * 准备完成
     */
    @Override
    public void onPrepared() {
        mPlayState = STATE_PREPARED;
    }

    /***
     * 播放中
     */
    @Override
    public void onPlaying() {
        mPlayState = STATE_PLAYING;
        stopLoading();
    }

    @Override
    public void onError(int code, int tag, String message) {
        Log.e("MediaPlayer", "fail code:[" + code + "],tag:[" + tag + "]," + message);
        // The player itself is left untouched; only the state, spinner and error label change.
        mPlayState = STATE_ERROR;
        stopLoading();
        mTvError.setVisibility(VISIBLE);
    }

    @Override
    public void onPlayStop() {
        mPlayState = STATE_STOPPED;
    }
}
