package com.alririx.xin_ke_dvr.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Facts about the phone's current Wi-Fi connection (a Kotlin-style object: use INSTANCE).
 */
public final class DeviceUtil {

    public static final DeviceUtil INSTANCE = new DeviceUtil();

    /**
     * Also returned on a null connection or SSID, so callers match one value for "none".
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private DeviceUtil() {
    }

    /** The joined network's SSID without quotes; "<unknown ssid>" when the system hides or has none. */
    public String getWIFISSID(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? UNKNOWN_SSID : info.getSSID();
        // Quotes are removed only in pairs, so "\"DVR\"" gives DVR; the length check keeps a lone
        // quote from reaching substring(1, 0).
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The joined network's id as WifiManager.enableNetwork takes it; -1 when there is none. */
    public int getNetworkId(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        // getNetworkId itself also gives -1 when no network is joined.
        return info == null ? -1 : info.getNetworkId();
    }

    private WifiManager wifiManager(Context context) {
        // The application context keeps the service from holding an activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
