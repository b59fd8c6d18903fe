/*
 * Ends the CCKit connection through connectionAbort in three cases: when Wi-Fi is switched off,
 * when the phone connects to a Wi-Fi network whose SSID differs from the one saved under "ssid" in
 * the "myPref" preferences, or when mobile data becomes the active connection. onReceive branches
 * on the intent's action, and every other case only logs. The current SSID comes from DeviceUtil;
 * on API 28 alone, when that reports an unknown SSID, getSSIDByNetWorkId looks it up instead. The
 * two static helpers read the SSID through different system services depending on the API level.
 */
package com.alririx.xin_ke_dvr.ccadk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.common.utils.DeviceUtil;

import java.util.List;

public class WiFiDisconnectionReceiver extends BroadcastReceiver {

    private final String TAG = "WiFiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as 0, which is not WIFI_STATE_DISABLED, so only an explicit
            // disabled state aborts.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.e(TAG, "WIFI_STATE_CHANGED_ACTION wifiState:" + wifiState);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                CCKit.getInstance().connectionAbort();
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                NetworkInfo.State state = parcelableExtra.getState();
                // Only the connected state is acted on; every other state is just logged.
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                Log.e(TAG, "NETWORK_STATE_CHANGED_ACTION isConnected:" + isConnected);
                if (isConnected) {

                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    // Null when no SSID was saved; ssid.equals(null) is then false, so any
                    // connected network leads to an abort.
                    String devWifi = context.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("ssid", null);
                    String ssid = DeviceUtil.INSTANCE.getWIFISSID(context);
                    // endsWith is called on the literal, so the check holds when ssid is "<unknown
                    // ssid>" or any ending of it.
                    if ("<unknown ssid>".endsWith(ssid) && (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)) {
                        ssid = getSSIDByNetWorkId(context);
                    }
                    Log.e(TAG, "NETWORK_STATE_CHANGED_ACTION ssid:" + (wifiInfo != null ? wifiInfo.getSSID() : null) + ", devWifi:" + devWifi);
                    // For example, a saved "CamA" and a connected "Home" abort the connection,
                    // while a matching name keeps it.
                    if (wifiInfo != null && !(ssid.equals(devWifi))) {
                        CCKit.getInstance().connectionAbort();
                    }
                }
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = manager.getActiveNetworkInfo();
            if (activeInfo != null) {

                if (activeInfo.isConnected()) {
                    // An active Wi-Fi network only logs here, because SSID checks happen in the
                    // network-state branch; an active mobile network aborts.
                    if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        Log.e(TAG, "CONNECTIVITY_ACTION 当前WiFi连接可用 ");
                    } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        CCKit.getInstance().connectionAbort();

                        Log.e(TAG, "CONNECTIVITY_ACTION 当前移动网络连接可用");
                    }
                } else {
                    Log.e(TAG, "CONNECTIVITY_ACTION 当前没有网络连接");

                }

                // Details are logged for any non-null active network, whether or not it is
                // connected.
                Log.e(TAG, "action:" + intent.getAction() + ", Type:" + activeInfo.getTypeName()
                        + ", State:" + activeInfo.getState() + ", DetailedState:" + activeInfo.getDetailedState().name()
                        + ", TypeName:" + activeInfo.getTypeName() + ", SubtypeName:" + activeInfo.getSubtypeName()
                        + ", ExtraInfo:" + activeInfo.getExtraInfo());


            } else {
                Log.e(TAG, "当前没有网络连接，请确保你已经打开网络");
            }


        }
    }

    /**
     * 获取当前连接Wifi名字
     */
    public static String getWIFISSID(Context context) {
        String wifiName = "";
        // Above API 26 except 28, only API 27 reads the name, from the active network's extra
        // info, so API 29 and later return the initial value. API 26 and below, and 28, read
        // WifiManager's SSID.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT != Build.VERSION_CODES.P)) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {//Android8.1获取方式
                ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo.isConnected()) {
                    if (networkInfo.getExtraInfo() != null) {
                        wifiName = networkInfo.getExtraInfo().replace("\"", "");
                    }
                }
            }
        } else {
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            // From API 19 on, surrounding quotes are removed, so "\"CamA\"" becomes "CamA".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                wifiName = wifiInfo.getSSID();
            } else {
                wifiName = wifiInfo.getSSID().replace("\"", "");
            }
        }
        return wifiName;
    }

    public static String getSSIDByNetWorkId(Context context) {
        String ssid = "";
        WifiManager MyWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (MyWifiManager != null) {
            // Compares the current connection's networkId with each saved configuration and takes
            // the SSID of the first match; with no match, the initial value is returned.
            int netId = MyWifiManager.getConnectionInfo().getNetworkId();
            List<WifiConfiguration> wifiConfigurationList = MyWifiManager.getConfiguredNetworks();
            for (WifiConfiguration wc : wifiConfigurationList) {
                if (wc.networkId == netId) {
                    ssid = wc.SSID;
                    break;
                }
            }
            // Saved SSIDs can be quoted, so every quote is removed, e.g. "\"CamA\"" becomes
            // "CamA".
            if (ssid.contains("\"")) {
                return ssid.replace("\"", "");
            }
            return ssid;
        }
        return ssid;
    }
}
