// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer: a player view (title, start button, spinner) that plays its url through android.media.MediaPlayer on a SurfaceView (replacement written from its callers here).
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.R;

/**
 * Each start gets a new MediaPlayer, and mCurrentState moves only through setStateAndUi, which
 * also shows or hides the title, start button and spinner. Unlike GSYVideoPlayer, no shared
 * GSYVideoManager is used and no engine is taken from PlayerFactory. There is also no seek bar,
 * time labels or fullscreen mode.
 */
public abstract class StandardGSYVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected View mStartButton;
    private TextView mTitleTextView;
    private View mLoadingProgressBar;
    protected int mCurrentState;
    private String mUrl;
    private SurfaceView surfaceView;
    private boolean surfaceReady;
    private MediaPlayer player;

    /**
     * fullFlag is ignored here; in GSYVideoPlayer it marks the player built as the fullscreen
     * copy.
     */
    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Inflates the subclass's layout, which holds the views of GSY's layouts: surface_container, title, loading, start.
    protected void init(Context context) {
        inflate(context, getLayoutId(), this);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        ((ViewGroup) findViewById(R.id.surface_container)).addView(surfaceView);
        mTitleTextView = findViewById(R.id.title);
        mLoadingProgressBar = findViewById(R.id.loading);
        mStartButton = findViewById(R.id.start);
        mStartButton.setOnClickListener(v -> clickStartIcon());
    }

    public abstract int getLayoutId();

    // cacheWithPlay is accepted for the callers; MediaPlayer streams without a cache.
    public void setUp(String url, boolean cacheWithPlay, String title) {
        release();
        mUrl = url;
        mTitleTextView.setText(title);
    }

    public void startPlayLogic() {
        releasePlayer();
        setStateAndUi(CURRENT_STATE_PREPAREING);
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(p -> {
            p.start();
            setStateAndUi(CURRENT_STATE_PLAYING);
        });
        mp.setOnCompletionListener(p -> setStateAndUi(CURRENT_STATE_AUTO_COMPLETE));
        mp.setOnErrorListener((p, what, extra) -> {
            fail();
            return true;
        });
        mp.setOnInfoListener((p, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && mCurrentState == CURRENT_STATE_PLAYING) {
                setStateAndUi(CURRENT_STATE_PLAYING_BUFFERING_START);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                setStateAndUi(CURRENT_STATE_PLAYING);
            }
            return false;
        });
        try {
            mp.setDataSource(getContext(), Uri.parse(mUrl));
            if (surfaceReady) {
                mp.setDisplay(surfaceView.getHolder());
            }
            mp.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    public void onVideoPause() {
        if (player != null && (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START)) {
            player.pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (player != null && mCurrentState == CURRENT_STATE_PAUSE) {
            player.start();
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    public void release() {
        releasePlayer();
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        releasePlayer();
        setStateAndUi(CURRENT_STATE_ERROR);
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        switch (state) {
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                changeUiToCompleteShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            default:
                showUi(VISIBLE, GONE);
        }
        updateStartImage();
    }

    protected void clickStartIcon() {
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            onVideoPause();
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            onVideoResume();
        } else if (mCurrentState != CURRENT_STATE_PREPAREING) {
            startPlayLogic();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only a tap is handled here, whereas GSYVideoPlayer also turns drags into seeking and
        // volume or brightness changes.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            onClickUiToggle(e);
        }
        return true;
    }

    // A tap hides the widgets when they show, and shows those of the current state when they are hidden.
    protected void onClickUiToggle(MotionEvent e) {
        // Shown widgets stay until the next tap here, while GSYVideoPlayer also hides them by
        // itself after a delay.
        if (mTitleTextView.getVisibility() != VISIBLE) {
            setStateAndUi(mCurrentState);
        } else if (mCurrentState == CURRENT_STATE_PREPAREING) {
            changeUiToPrepareingClear();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            changeUiToPlayingClear();
        } else {
            hideAllWidget();
        }
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void showUi(int start, int loading) {
        setViewShowState(mTitleTextView, VISIBLE);
        setViewShowState(mStartButton, start);
        setViewShowState(mLoadingProgressBar, loading);
    }

    protected void hideAllWidget() {
        setViewShowState(mTitleTextView, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
    }

    protected void changeUiToPreparingShow() {
        showUi(INVISIBLE, VISIBLE);
    }

    protected void changeUiToPrepareingClear() {
        hideAllWidget();
        setViewShowState(mLoadingProgressBar, VISIBLE);
    }

    protected void changeUiToPlayingClear() {
        hideAllWidget();
    }

    protected void changeUiToPlayingBufferingShow() {
        showUi(INVISIBLE, VISIBLE);
    }

    protected void changeUiToError() {
        showUi(VISIBLE, INVISIBLE);
    }

    protected void changeUiToCompleteShow() {
        showUi(VISIBLE, INVISIBLE);
    }

    protected void changeUiToPauseShow() {
        showUi(VISIBLE, INVISIBLE);
    }

    // The subclass sets the start button's image for the state.
    protected void updateStartImage() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
