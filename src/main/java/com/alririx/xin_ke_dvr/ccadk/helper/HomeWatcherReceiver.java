package com.alririx.xin_ke_dvr.ccadk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alririx.xin_ke_dvr.CCkit.callback.AppStatusTracker;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;

/**
 * Hears the Home and recent-apps keys (ACTION_CLOSE_SYSTEM_DIALOGS with their "reason") and the
 * screen going off, and lets AppStatusTracker release the device as the app leaves the screen.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
    /**
     * It only hears actions it is registered for: ACTION_CLOSE_SYSTEM_DIALOGS and
     * ACTION_SCREEN_OFF.
     */
    private static final String TAG = "HomeWatcherReceiver";
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Screen-off intents carry no reason, so reason is null there.
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        CCLog.i(TAG, "onReceive action:" + action + ", reason:" + reason);
        // Other reasons (lock, assist, a dialog closed by an app) leave the app in front.
        if (Intent.ACTION_SCREEN_OFF.equals(action)
                || SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)
                || SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
            AppStatusTracker.getInstance().handleBackground();
        }
    }
}
