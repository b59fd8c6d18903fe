/*
 * Extends the GSYVideoPlayer standard player with its own layout, which adds a small play/pause
 * icon and a top bar. The small icon triggers the same start-icon handling as the main button, and
 * updateStartImage keeps its image in step with the player state. The top bar follows the base
 * class's control visibility. It is hidden when hideAllWidget runs. It is shown after each UI
 * change the base class makes for preparing, playing, buffering, error, completion and pause, and
 * after a tap on the video.
 */
package com.wellarel.dzplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellarel.dzplayer.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * 增加自己android系统的播放状态显示
 */

public class DZVideoView extends StandardGSYVideoPlayer {

    private ImageView iv_small_state;
    private LinearLayout layout_top_view;

    public DZVideoView(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public DZVideoView(Context context) {
        super(context);
    }

    public DZVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // Looked up after super.init; both ids must exist in the layout from getLayoutId, or later
        // calls on these views fail with a null.
        iv_small_state = (ImageView) findViewById(R.id.iv_small_state);
        layout_top_view = (LinearLayout) findViewById(R.id.layout_top_view);
        iv_small_state.setOnClickListener(v -> clickStartIcon());
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_media_video_view;
    }

    /**
     * 隐藏底部进度等
     */
    @Override
    protected void hideAllWidget() {
        super.hideAllWidget();
        setViewShowState(layout_top_view, View.GONE);
    }


    @Override
    protected void onClickUiToggle(MotionEvent e) {
        super.onClickUiToggle(e);
        setViewShowState(layout_top_view, View.VISIBLE);
    }

    @Override
    protected void changeUiToPreparingShow() {
        super.changeUiToPreparingShow();
        setViewShowState(layout_top_view, View.VISIBLE);
    }

    @Override
    protected void changeUiToPrepareingClear() {
        super.changeUiToPrepareingClear();
        setViewShowState(layout_top_view, View.VISIBLE);
    }

    @Override
    protected void changeUiToPlayingClear() {
        super.changeUiToPlayingClear();
        setViewShowState(layout_top_view, View.VISIBLE);
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow();
        setViewShowState(layout_top_view, View.VISIBLE);
    }

    @Override
    protected void changeUiToError() {
        super.changeUiToError();
        setViewShowState(layout_top_view, View.VISIBLE);
    }

    @Override
    protected void changeUiToCompleteShow() {
        super.changeUiToCompleteShow();
        setViewShowState(layout_top_view, VISIBLE);
    }

    @Override
    protected void changeUiToPauseShow() {
        super.changeUiToPauseShow();
        // On pause the bar is shown only if it is GONE, so an INVISIBLE bar stays as it is.
        if (layout_top_view.getVisibility() == View.GONE) {
            setViewShowState(layout_top_view, View.VISIBLE);
        }
    }

    @Override
    protected void updateStartImage() {
        // Replaces the base image logic entirely; if mStartButton is not an ImageView, neither
        // icon changes.
        if (mStartButton instanceof ImageView) {
            ImageView imageView = (ImageView) mStartButton;
            // Playing hides the big button and sets the small icon to pause; error changes only
            // the big button; any other state shows play on both.
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                imageView.setVisibility(GONE);
                iv_small_state.setImageResource(R.drawable.ic_small_pause);
                imageView.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.video_click_error_selector);
            } else if (mCurrentState == CURRENT_STATE_ERROR) {
                imageView.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.video_click_error_selector);
            } else {
                imageView.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.video_click_play_selector);
                iv_small_state.setImageResource(R.drawable.ic_small_play);
            }
        }
    }
}
