package com.alririx.xin_ke_dvr.common.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tab of a bottom menu bar, declared in layouts with its text, icon and android:onClick. The
 * chosen tab is shown selected (for state-list colours and drawables) and slightly enlarged.
 */
public class BottomMenu extends TextView {

    /**
     * A tab 40px high is drawn 44px high when chosen.
     */
    private static final float SELECTED_SCALE = 1.1f;

    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onSelete() {
        setSelected(true);
        // The scale changes only the drawing, so the layout and the other tabs do not move.
        animate().scaleX(SELECTED_SCALE).scaleY(SELECTED_SCALE).setDuration(150);
    }

    /** Back to the normal size and look of a tab that is not chosen. */
    public void onSuoFang() {
        setSelected(false);
        animate().scaleX(1f).scaleY(1f).setDuration(150);
    }
}
