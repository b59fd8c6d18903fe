/*
 * The home screen. It has three entries (device, album and me), and each is guarded by a storage,
 * location and internet permission check before it launches AddDeviceActivity, LocalActivity or
 * MeActivity with request codes 1, 2 and 3. On creation it registers the home-key and Wi‑Fi
 * receivers, and it starts an SN check when the "legal" preference is false. It also asks an
 * update server whether the app's version name matches, and opens Upgrade2 if it does not. Results
 * come back through onActivityResult, which can chain from MeActivity into adding a device or the
 * album, or end the device flow with checkSN or by disconnecting from the saved device network.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.CCkit.callback.ConnectionChangeReceiver;
import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.Upgrade2;
import com.alririx.xin_ke_dvr.ccadk.helper.HomeWatcherReceiver;
import com.alririx.xin_ke_dvr.ccadk.receiver.WiFiDisconnectionReceiver;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

import ru.alexbykov.nopermission.PermissionHelper;

public class DVRActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = "MainActivity";
    private HomeWatcherReceiver mHomeKeyReceiver = null;
    private WiFiDisconnectionReceiver mReceiver;
    private SharedPreferences preferences;
    /**
     * checkSN creates this receiver only when it first runs, so it may still be null when the
     * activity is destroyed.
     */
    private ConnectionChangeReceiver mConnectionReceiver;
    private PermissionHelper permissionHelper;
    /**
     * This is filled in before isUpgrade sends its request, and the request's response handler
     * reads versionName from it.
     */
    private PackageInfo packageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cc_activity_dvr);
        CCLog.i("MainActivity onCreate");

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        // The title is the liveview_title string followed by the fixed text "1.0", not the
        // installed version name.
        String curVersionName = getString(R.string.liveview_title) + "1.0";
        title.setText(curVersionName);

        ImageButton left_btn = (ImageButton) findViewById(R.id.left_btn);
        // The toolbar back button is hidden because onBackPressed ends the whole process.
        left_btn.setVisibility(View.INVISIBLE);

        TextView txt_dash_cam = (TextView) findViewById(R.id.txt_dash_cam);
        txt_dash_cam.setOnClickListener(this);
        TextView txt_album = (TextView) findViewById(R.id.txt_album);
        txt_album.setOnClickListener(this);
        TextView txt_me = (TextView) findViewById(R.id.txt_me);
        txt_me.setOnClickListener(this);

        CCKit.getInstance().queueCheck();

        mHomeKeyReceiver = new HomeWatcherReceiver();
        IntentFilter homeFilter = new IntentFilter();
        // HomeWatcherReceiver receives the system-dialog-close broadcast, which the home key
        // sends, and the screen-off broadcast.
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mHomeKeyReceiver, homeFilter);

        mReceiver = new WiFiDisconnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This receiver and the home-key receiver are unregistered in onDestroy.
        registerReceiver(mReceiver, intentFilter);
        permissionHelper = new PermissionHelper(this);

        preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // Because "legal" defaults to true, checkSN does not run here until something has stored
        // false.
        boolean isLegal = preferences.getBoolean("legal", true);
        if (!isLegal) {
            // commit() writes the flags synchronously, so they are on disk before checkSN starts
            // any network work.
            preferences.edit().putBoolean("add", false).putBoolean("preLegal", true).commit();
            checkSN();
        }

        CCKit.getInstance().setConnect(false);

        PackageManager packageManager = this.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This comes after packageInfo is set, because the response handler compares against its
        // versionName.
        isUpgrade();
    }

    /**
     * Sends a GET for the update list with a 10-second timeout and no retries. If the code is
     * "200", it scans "data" for the entry named after this app and opens Upgrade2 when that
     * entry's app_version differs from the installed version. Any other code shows the server's
     * message, a network failure shows network_error, and malformed JSON is only printed.
     */
    private void isUpgrade() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://www.update-server.example/api/index/updateAndroid", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("code");
                    String message = object.getString("message");

                    // code is read as a string, so a numeric 200 in the JSON still matches,
                    // because getString turns it into "200".
                    if (code.equals("200")) {
                        JSONArray jsonArray = object.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            String name = obj.getString("name");

                            if (name.equals("迪迪智拍")) {
                                String app_version = obj.getString("app_version");
                                String version = packageInfo.versionName;

                                // This is plain string inequality, not an ordering: with "1.0.2"
                                // installed, both "1.0.3" and "1.0.1" from the server open
                                // Upgrade2.
                                if (!app_version.equals(version)) {
                                    Intent intent = new Intent(DVRActivity.this, Upgrade2.class);
                                    startActivity(intent);
                                    // Returning here stops the scan, so one response opens at most
                                    // one Upgrade2.
                                    return;
                                }
                            }
                        }
                    } else {
                        Toast.makeText(DVRActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DVRActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_dash_cam) {
            toAddDevice();
        } else if (v.getId() == R.id.txt_album) {
            toLocal();
        } else if (v.getId() == R.id.txt_me) {
            toMe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CCLog.e(TAG, "onActivityResult requestCode:" + requestCode);

        // Request code 3 is MeActivity: result 1 chains into adding a device and result 2 into the
        // album, and any other result does nothing.
        if (requestCode == 3) {
            if (resultCode == 1) {
                CCLog.e("add device");
                toAddDevice();
            } else if (resultCode == 2) {
                toLocal();
            }
        } else if (requestCode == 1) {
            String devWifi = preferences.getString("ssid", "");
            // Request code 1 is the return from AddDeviceActivity: if getWifiFamily() returns 0
            // the SN check runs, otherwise the saved device network is disabled.
            if (VLCApplication.getWifiFamily() == 0) {
                checkSN();
            } else {
                disableDeviceWifi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process instead of finishing only this activity.
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //去除注册消息，防止内存溢出
        if (null != mHomeKeyReceiver) {
            unregisterReceiver(mHomeKeyReceiver);
            mHomeKeyReceiver = null;
        }

        //去除注册消息，防止内存溢出
        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (null != mConnectionReceiver) {
            unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }
    }

    /**
     * Registers ConnectionChangeReceiver the first time and resets its checked state on every
     * call. On mobile data it asks the receiver to check with the server right away. With Wi‑Fi or
     * no active network, it disables the saved device network instead, and the receiver stays
     * registered to hear the connectivity change that follows.
     */
    private void checkSN() {
        CCLog.i(TAG, "checkSN");
        if (mConnectionReceiver == null) {
            mConnectionReceiver = new ConnectionChangeReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(mConnectionReceiver, filter);
        }
        mConnectionReceiver.hasChecked(false);
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check has to
        // come before the type check.
        if (networkInfo != null && networkInfo.isAvailable()) {
            Log.i(TAG, "1. networkInfo.isAvailable");
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                Log.i(TAG, "2. 4G checkSNWithServer");
                mConnectionReceiver.checkSNWithServer();
                return;
            }
        }
        Log.i(TAG, "3. disableDeviceWifi");
        disableDeviceWifi();
    }

    /**
     * Looks through the phone's saved Wi‑Fi configurations for the ssid that AddDeviceActivity
     * stored, then disables and disconnects the first match. For example, a saved "Cam01" matches
     * a config SSID of "\"Cam01\"".
     */
    private void disableDeviceWifi() {
        String devWifi = preferences.getString("ssid", "");
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // getConfiguredNetworks can return null, for example while Wi‑Fi is off, and then nothing
        // is disabled.
        if (list != null) {
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                WifiConfiguration conf = (WifiConfiguration) iterator.next();
                CCLog.i("MainActivity disableNetwork    conf="
                        + conf.SSID + "====devWifi=" + devWifi);
                // saved SSID may be stored with or without the surrounding quotes
                if (TextUtils.equals(devWifi, conf.SSID) || TextUtils.equals(conf.SSID, "\"" + devWifi + "\"")) {
                    CCLog.i("MainActivity disableNetwork");
                    wifiManager.disableNetwork(conf.networkId);
                    // The explicit disconnect runs only above API 23, while disableNetwork runs on
                    // every version.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        wifiManager.disconnect();
                    }
                    // This stops at the first match, so if the same network is saved more than
                    // once, only that first entry is disabled.
                    return;
                }
            }
        }
    }

    /**
     * Once all three permissions are granted, this opens AddDeviceActivity with request code 1.
     * The denied and never-ask-again handlers are empty, so a refusal just leaves the user on this
     * screen.
     */
    private void toAddDevice() {
        permissionHelper.check(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET)
                .onSuccess(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DVRActivity.this, AddDeviceActivity.class);
                        intent.putExtra("recOrPhoto", "video");
                        startActivityForResult(intent, 1);
                    }
                })
                .onDenied(new Runnable() {
                    @Override
                    public void run() {

                    }
                })
                .onNeverAskAgain(new Runnable() {
                    @Override
                    public void run() {

                    }
                })
                .run();
    }

    /**
     * Opens LocalActivity with request code 2 behind the same permission check; onActivityResult
     * takes no action for this code.
     */
    private void toLocal() {
        permissionHelper.check(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET)
                .onSuccess(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DVRActivity.this, LocalActivity.class);
                        startActivityForResult(intent, 2);
                    }
                })
                .onDenied(new Runnable() {
                    @Override
                    public void run() {

                    }
                })
                .onNeverAskAgain(new Runnable() {
                    @Override
                    public void run() {

                    }
                })
                .run();

    }

    /**
     * Opens MeActivity with request code 3; onActivityResult reads result codes 1 and 2 from it to
     * chain into the device or album flows.
     */
    private void toMe() {
        permissionHelper.check(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET)
                .onSuccess(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DVRActivity.this, MeActivity.class);
                        startActivityForResult(intent, 3);
                    }
                })
                .onDenied(new Runnable() {
                    @Override
                    public void run() {

                    }
                })
                .onNeverAskAgain(new Runnable() {
                    @Override
                    public void run() {

                    }
                })
                .run();
    }
}
