package com.alririx.xin_ke_dvr.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hands connectivity and Wi-Fi state broadcasts to the callback once a network is connected. The
 * sticky broadcast replayed at registration is skipped: it tells of the old network, not a change.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    private NetworkChangeCallback callback;

    public void setCallback(NetworkChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // isInitialStickyBroadcast is true only for the replay that comes on registration.
        if (callback == null || isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager counts as no network, so nothing is passed on.
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        // Disconnects are never passed on: the callback only hears of changes while a network is
        // up.
        if (active != null && active.isConnected()) {
            callback.networkChangeReceiver(context, intent);
        }
    }

    public interface NetworkChangeCallback {

        void networkChangeReceiver(Context context, Intent intent);
    }
}
