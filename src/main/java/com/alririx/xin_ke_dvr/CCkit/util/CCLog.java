/*
 * Thin static wrappers over android.util.Log at the info, debug and error levels: the one-argument
 * forms use the CCKit tag, and the two-argument forms pass the caller's tag through.
 */
package com.alririx.xin_ke_dvr.CCkit.util;

import android.util.Log;

/**
 * Logcat output under the tag CCKit, or under the given tag.
 */
public class CCLog {

    private static final String TAG = "CCKit";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
