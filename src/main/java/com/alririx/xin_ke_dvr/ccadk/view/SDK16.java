/*
 * Wraps View.postOnAnimation so the runnable runs on the next animation frame.
 */
package com.alririx.xin_ke_dvr.ccadk.view;

import android.view.View;

/*
    Android SDK 16及以上的模块
 */

public class SDK16 {

    public static void postOnAnimation(View view,Runnable runnable){
        view.postOnAnimation(runnable);
    }

}
