/*
 * Listens for connectivity and Wi-Fi state broadcasts and starts a background check of the stored
 * serial number and MAC address with a remote HTTPS service. It does so only until a reply has
 * been read. The check sends both values as Basic credentials and parses the JSON reply with
 * parseResult. It stores the outcome as "legal" and "preLegal" in myPref. On failure, with "add"
 * set, it asks CCKit to quit the app. The context is held weakly and is read on the worker thread.
 */
package com.alririx.xin_ke_dvr.CCkit.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    private String TAG = "ConnectChangeReceiver";
    /**
     * Set true once a reply has been read, or through hasChecked; while true, onReceive ignores
     * both broadcasts.
     */
    private boolean checked = false;
    /**
     * Weak so the receiver does not keep the registering context alive; checkSNWithServer
     * dereferences it on its worker thread.
     */
    private WeakReference<Context> reference;

    public ConnectionChangeReceiver(Context context) {
        reference = new WeakReference<>(context);
    }

    /**
     * Lets the owner mark the check as done, or re-enable it by passing false.
     */
    public void hasChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // For CONNECTIVITY_ACTION only an available mobile connection triggers the check; Wi-Fi
        // changes are handled by the next branch.
        if (!checked && ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Log.i(TAG, "4G checkSNWithServer");
                    checkSNWithServer();
                }
            }
        } else if (!checked && WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            NetworkInfo.State state = networkInfo.getState();
            Log.i(TAG, "onReceive state:" + state + ", ssid:" + (wifiInfo == null ? null : wifiInfo.getSSID()));
            if (state == NetworkInfo.State.CONNECTED) {
                // Default is null here, so with no stored ssid every non-null connected SSID
                // triggers the check.
                String ssid = context.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("ssid", null);
                // Compared as plain strings against the stored value exactly as written; any
                // differing SSID starts a check.
                if (wifiInfo != null && wifiInfo.getSSID() != null && !wifiInfo.getSSID().equals(ssid)) {
                    Log.i(TAG, "WiFi checkSNWithServer");
                    checkSNWithServer();
                }
            }
        }
    }

    /**
     * Runs on a new thread because it does blocking network I/O, which Android does not allow on
     * the main thread.
     */
    public void checkSNWithServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = reference.get();
                SharedPreferences pref = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                String sn = pref.getString("sn", "");
                String macAddr = pref.getString("macAddr", "");
                boolean add = pref.getBoolean("add", false);

                // E.g. sn "A1" and macAddr "B2" give "A1:B2", which is Base64-encoded for the
                // Authorization header.
                String input = sn + ":" + macAddr;
                String encoding = new String(android.util.Base64.encode(input.getBytes(), Base64.DEFAULT));

                String suffix = context.getString(R.string.app_suffix);

                // Stays null if the package lookup fails, and then the text "null" ends up in the
                // URL.
                String versionName = null;
                try {
                    //获取软件版本号，对应AndroidManifest.xml下android:versionName
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                HttpURLConnection conn = null;
                BufferedReader reader = null;
                StringBuilder result = new StringBuilder();
                // The path is app_suffix followed directly by versionName, with no separator.
                String urlPath = "https://license-server.example/lav/" + suffix + versionName;
                try {
                    URL url = new URL(urlPath);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Basic " + encoding);
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // before parsing.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    conn.disconnect();
                    String re = result.toString();

                    // Set only after the body has been read; an exception earlier leaves checked
                    // false, so a later broadcast tries again.
                    checked = true;
                    boolean success = parseResult(re);
                    // A failed check writes false to both keys; "add" decides whether the app is
                    // also shut down.
                    if (!success) {
                        pref.edit().putBoolean("legal", false).putBoolean("preLegal", false).apply();
                        if (add) {
                            CCKit.getInstance().quitApp();
                        }
                    } else {
                        pref.edit().putBoolean("legal", true).putBoolean("preLegal", true).apply();
                    }
                } catch (Exception e) {
                    // Any network or HTTP error is only printed, and the preferences keep their
                    // previous values.
                    e.printStackTrace();
                } finally {
                    // Covers the exception path, where the reader and connection were not yet
                    // closed.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns true only when permissionStatus is true, validationStatus is neither 0 nor 2, and
     * the deadline is not before now. The deadline is parsed as yyyy/MM/dd HH:mm:ss in the device
     * locale and time zone. Missing keys or an unparsable date give false. E.g. status 1,
     * permission true and a deadline one day ahead give true; status 2 gives false.
     */
    private boolean parseResult(String re) {
        try {
            JSONObject object = new JSONObject(re);
            String licenseType = object.getString("licenseType");
            int validationStatus = object.getInt("validationStatus");
            String deadline = object.getString("deadline");
            boolean permission = object.getBoolean("permissionStatus");
            CCLog.i("parseResult licenseType:" + licenseType + ", validationStatus:" + validationStatus + ", deadline:" + deadline + ", permission:" + permission);
            if (permission) {
                if (validationStatus != 0 && validationStatus != 2) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                    Date deadLineDate = format.parse(deadline);
                    // A negative result means the deadline has passed; a deadline equal to now
                    // still counts as valid.
                    int result = deadLineDate.compareTo(new Date());
                    if (result < 0) {
                        return false;
                    }
                    licenseType.equalsIgnoreCase("in_dash");
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
