package com.alririx.xin_ke_dvr.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store. It is the same "myPref" file that other classes open directly, so a key
 * has one value whichever way it is read or written. init must run first (VLCApplication.onCreate).
 */
public class PreferenceUtil {

    /**
     * Null until init runs, so any earlier read or write throws NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        // The application context keeps this static field from holding an activity.
        preferences = context.getApplicationContext().getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    public static void commitString(String key, String value) {
        // commit writes to disk before it returns, so callers on the main thread wait for it; the
        // same goes for the other commit methods.
        preferences.edit().putString(key, value).commit();
    }

    public static void commitInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static void commitBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
