package com.alririx.xin_ke_dvr.ccadk.view;

import android.content.Context;
import android.view.MotionEvent;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;

/**
 * Zoomable image view (pinch, pan and double-tap zoom come from gesture-views) that reports single
 * and double taps to the listeners of PhotoViewAttacher.
 */
public class PhotoView extends GestureImageView {
    private PhotoViewAttacher.OnPhotoTapListener photoTapListener;
    private PhotoViewAttacher.onDoubleTouchListener doubleTouchListener;

    public PhotoView(Context context) {
        super(context);
        getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (photoTapListener == null) {
                    // Returning false leaves the tap unconsumed.
                    return false;
                }
                // For example, a tap at 540,960 on a 1080x1920 view gives 0.5 and 0.5.
                photoTapListener.onPhotoTap(PhotoView.this, event.getX() / getWidth(), event.getY() / getHeight());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Reported when the second tap is lifted; returning false lets the controller zoom.
                if (doubleTouchListener != null) {
                    // Both are called back to back, before the zoom the controller then starts.
                    doubleTouchListener.touchStart();
                    doubleTouchListener.touchEnd();
                }
                return false;
            }
        });
    }

    /**
     * Drops the zoom and position of the previous photo before the view is reused.
     */
    public void init() {
        getController().resetState();
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnDoubleTouchListener(PhotoViewAttacher.onDoubleTouchListener listener) {
        doubleTouchListener = listener;
    }
}
