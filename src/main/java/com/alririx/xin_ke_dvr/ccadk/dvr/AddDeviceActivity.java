/*
 * A screen that checks for the device each time it resumes. openSession locks the connect button
 * into a verifying state. It then either opens RecVideoPlayer in video mode straight away or first
 * sends a GET to the device and goes on only if the device answers. If the request fails, the
 * button turns back into a tappable guide_text_determine control that opens Wi‑Fi settings through
 * toWiFiSetting. Coming back from settings triggers onResume again, and so another check. Before
 * leaving for the player, the current network name is saved as "ssid" in the myPref preferences.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.module.recording.ui.RecVideoPlayer;

import org.videolan.libvlc.VLCApplication;

public class AddDeviceActivity extends AppCompatActivity {

    /**
     * This one view shows the verification progress and, after a failed check, opens Wi‑Fi
     * settings; openSession and the error listener both rewrite its text, colour and background.
     */
    private TextView connect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_add_device);
        ImageButton left_btn = (ImageButton) findViewById(R.id.left_btn);
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        connect = (TextView) findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toWiFiSetting(AddDeviceActivity.this, true);
            }
        });
    }

    private void back() {
        finish();
    }

    /**
     * This runs on the first show and on every return from Wi‑Fi settings, so each return retries
     * the device check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        openSession();
    }

    private void openSession() {
        // The button is disabled while a check is running, and only the error listener enables it
        // again.
        connect.setEnabled(false);
        connect.setText(getString(R.string.device_verifying));//验证设备中
        connect.setTextColor(getResources().getColor(R.color.black));
        connect.setBackground(null);

        // If getWifiFamily() returns a nonzero value, the network round trip is skipped and the
        // player opens at once.
        if (VLCApplication.getWifiFamily() != 0) {
            // The ssid is saved so that DVRActivity.disableDeviceWifi can later find this network
            // among the saved configurations.
            getSharedPreferences("myPref", MODE_PRIVATE).edit().putString("ssid", VLCApplication.getWifiName()).apply();
            Intent intent = new Intent(AddDeviceActivity.this, RecVideoPlayer.class);
            intent.putExtra("recOrPhoto", "video");
            startActivity(intent);
            // finish() removes this screen, so pressing back in the player does not come back
            // here.
            finish();
        } else {//开session success后再进播放界面
            // The response body is ignored, so any successful answer counts as a verified device
            // and leads to the same steps as the branch above.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80?custom=1&cmd=2019",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            getSharedPreferences("myPref", MODE_PRIVATE).edit().putString("ssid", VLCApplication.getWifiName()).apply();
                            Intent intent = new Intent(AddDeviceActivity.this, RecVideoPlayer.class);
                            intent.putExtra("recOrPhoto", "video");
                            startActivity(intent);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The button is restored as a clickable blue control so the user can go to
                    // Wi‑Fi settings and trigger a new check on return.
                    connect.setEnabled(true);
                    connect.setText(getString(R.string.guide_text_determine));
                    connect.setTextColor(getResources().getColor(R.color.white));
                    connect.setBackgroundResource(R.drawable.cc_bg_view_add_blue);
                }
            });
            // The 2000 ms timeout with zero retries means an unreachable device fails after about
            // two seconds instead of waiting through the defaults.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VLCApplication.queue.add(stringRequest);
        }
    }

    /**
     * Switches Wi‑Fi on if it is off, then tries the Wi‑Fi picker, the Wi‑Fi settings screen and
     * the general settings screen in turn. It moves to the next one only when startActivity
     * throws, and if the last one fails it only logs the error.
     */
    public static void toWiFiSetting(Context context, boolean isPostConnectForJump) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
            CCLog.i("setWifiEnabled:true");
        }
        try {//ACTION_PICK_WIFI_NETWORK
            Intent intent = new Intent();
            intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
            // When isPostConnectForJump is true, extras ask the settings UI for a button bar with
            // done/back labels and for the next step to be enabled once a network connects.
            if (isPostConnectForJump) {
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("extra_prefs_set_next_text", context.getString(R.string.done));
                intent.putExtra("extra_prefs_set_back_text", context.getString(R.string.back));
                intent.putExtra("wifi_enable_next_on_connect", true);
            }
            context.startActivity(intent);
        } catch (Exception ex) {
            CCLog.e("ACTION_PICK_WIFI_NETWORK Exception:" + ex.getMessage());
            try {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                if (isPostConnectForJump) {
                    intent.putExtra("extra_prefs_show_button_bar", true);
                    intent.putExtra("extra_prefs_set_next_text", context.getString(R.string.done));
                    intent.putExtra("extra_prefs_set_back_text", context.getString(R.string.back));
                    intent.putExtra("wifi_enable_next_on_connect", true);
                }
                context.startActivity(intent);
            } catch (Exception ex1) {
                CCLog.e("ACTION_WIFI_SETTINGS Exception:" + ex1.getMessage());
                try {
                    Intent intent = new Intent();
                    // The last fallback adds no extras and opens the top-level settings screen.
                    intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                    context.startActivity(intent);
                } catch (Exception ex2) {
                    CCLog.e("ACTION_SETTINGS Exception:" + ex2.getMessage());
                }
            }
        }
    }
}
