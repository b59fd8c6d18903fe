package com.alririx.xin_ke_dvr.ccadk.view;

import android.view.View;

/**
 * Listener types of PhotoView's gestures.
 */
public class PhotoViewAttacher {

    /** A single tap on the photo; x and y are the tap's position as fractions of the view's size. */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    /** A double tap, which also toggles the zoom: touchStart as it is recognised, touchEnd after. */
    public interface onDoubleTouchListener {
        /**
         * Neither method gets motion data; both come from the same double tap.
         */
        void touchStart();

        void touchEnd();
    }
}
