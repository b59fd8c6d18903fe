/*
 * Home screen that controls a DVR over its Wi-Fi link. It sends HTTP GET commands through the
 * shared Volley queue in VLCApplication, turns each XML reply into JSON with XmlToJson, and reads
 * Function.Status, or Function.Value for the SD check. Multi-step actions are chained inside
 * response callbacks: the clock sync sends the date and then the time, and the settings, files and
 * photo buttons run an SD check, a recording stop and sometimes a mode switch before opening a
 * screen. Each entry point first calls showProgress, and the last callback in its chain dismisses
 * that HUD. The automatic_rec preference and the isOneCome and isWifiButton flags decide what
 * onResume does.
 */
package com.alririx.xin_ke_dvr;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.alririx.xin_ke_dvr.module.files_manager.FilesManager;
import com.alririx.xin_ke_dvr.module.recording.ui.RecVideoPlayer;
import com.alririx.xin_ke_dvr.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * Response listeners below change views and show toasts directly, because Volley delivers them on
 * the main thread.
 */
public class HomeActivity extends BaseActivity {
    /**
     * True until the first back press. After that, onBackPressed measures presses against lastTime
     * instead of only arming it.
     */
    private boolean isFirst = true;
    /**
     * One of these two buttons is visible at a time, matching the stored audio preference ("on"
     * shows audio_open).
     */
    private Button audio_open, audio_close;
    /**
     * Milliseconds of the last back press that showed the exit hint. A second press within 2000 ms
     * of it exits.
     */
    private long lastTime;
    /**
     * Set by conectWifi so that the next onResume can report a successful join once, then cleared.
     */
    private boolean isWifiButton = false;
    /**
     * Starts true and is set true again by conectWifi. While true, onResume runs the clock sync
     * instead of the recording prompt.
     */
    private boolean isOneCome = true;
    /**
     * Replaced on every showProgress call. Callbacks dismiss whichever HUD was created last.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Holds the most recent tip dialog, so listeners and onResume can reach it after showTipDialog
     * returns.
     */
    private NormalDialog dialog;
    /**
     * Labels for the two dialog buttons, set in init before any dialog is built. They pair in
     * order with the two listeners passed to setOnBtnClickL.
     */
    private String[] mStringBts;

    /**
     * Caches the two audio buttons that onResume and homeVoice toggle.
     */
    @Override
    protected void findView() {
        audio_open = (Button) findViewById(R.id.daza_voice_open);
        audio_close = (Button) findViewById(R.id.daza_voice_close);
    }

    /**
     * Stores automatic_rec as 1 on every start, so onResume does not offer to restart recording
     * until stopRec stores 0. Then, if no DVR Wi-Fi is detected, it offers to open the Wi-Fi
     * picker.
     */
    @Override
    protected void init() {
        PreferenceUtil.commitInt("automatic_rec", 1);
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        // 0 means the phone is not connected to the DVR's Wi-Fi
        if(VLCApplication.getWifiFamily() == 0) {
            showTipDialog(getString(R.string.noDvrWifi));
            // Listeners are attached after showTipDialog because that method creates a new dialog
            // object. The first listener dismisses the dialog and opens the picker; the second
            // only dismisses it.
            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                    conectWifi();
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Nothing is loaded up front; every DVR request starts from onResume or a button handler.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected int setViewId() {
        return R.layout.home_activity;
    }

    // 进入之前同步实时时间
    private String getPhoneDate(){
        // Date only, as a four-digit year, two-digit month and two-digit day joined by hyphens.
        // setDVRData appends it to the query string as is.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * First half of the clock sync started by onResume. It sends the phone date with cmd 3005 and
     * chains into setDVRTime only on Status 0. Any other status, or a network error, dismisses the
     * HUD and shows the failure toast.
     */
    private void setDVRData(){
        String currentData = getPhoneDate();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=3005&str=" + currentData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            // After conversion the Function element holds the reply, and a Status
                            // of 0 counts as success throughout this class.
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if(status == 0) {
                                setDVRTime();
                            }else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        // The request runs asynchronously, so this method returns at once and the HUD stays up
        // until a listener fires.
        VLCApplication.queue.add(stringRequest);
    }

    private String getPhoneTime(){
        // Time of day in 24-hour form, for example 14:05:09, read at the moment setDVRTime runs.
        SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * Second half of the sync, reached only after the date was accepted. It sends the time with
     * cmd 3006 and ends the chain, so every outcome dismisses the HUD.
     */
    private void setDVRTime(){
        String currentTime = getPhoneTime();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=3006&str=" + currentTime,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if(status == 0) {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeSuccess, Toast.LENGTH_SHORT).show();
                            }else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Builds and shows a new dialog on each call and overwrites the dialog field; callers attach
     * listeners afterwards through that field.
     */
    private void showTipDialog(String tipStr) {
        dialog = new NormalDialog(HomeActivity.this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(tipStr)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts);

        dialog.show();
        // Touches outside the dialog do not close it, so the user has to press one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Public with a single View parameter, the form Android uses for onClick handlers. It opens
     * the same Wi-Fi picker as the init prompt.
     */
    public void homeWifi(View view){
        conectWifi();
    }

    /**
     * Turns Wi-Fi on and opens the system network picker. It sets isWifiButton and isOneCome so
     * that, when the user returns, onResume reports the join and runs the clock sync again.
     */
    private void conectWifi(){
        isOneCome = true;
        isWifiButton = true;
        VLCApplication.wifiManager.setWifiEnabled(true);
        Intent intent = new Intent();
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        // These extras ask the picker to show its button bar and to move on once a network
        // connects.
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("wifi_enable_next_on_connect", true);
        startActivity(intent);
    }

    @Override
    protected void initEvents() {
    }

    /**
     * Runs on first display and on each return from another screen or the Wi-Fi picker. It
     * refreshes the audio buttons from the stored preference, reports a Wi-Fi join, then either
     * syncs the clock or offers to restart recording.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to on when nothing is stored, so a first run shows audio_open.
        String voice = PreferenceUtil.getString("audio","on");
        if(voice.equals("on")){
            audio_open.setVisibility(View.VISIBLE);
            audio_close.setVisibility(View.GONE);
        }else {
            audio_open.setVisibility(View.GONE);
            audio_close.setVisibility(View.VISIBLE);
        }

        // Only true after conectWifi. The success toast appears only if a DVR Wi-Fi is now
        // detected, and the flag is cleared either way.
        if(isWifiButton){
            if(VLCApplication.getWifiFamily() != 0) {
                Toast.makeText(HomeActivity.this, R.string.wifiSuccess, Toast.LENGTH_SHORT).show();
            }
            isWifiButton = false;
        }

        // The flag is cleared even when no DVR Wi-Fi is found. In that case no sync is tried, and
        // later resumes go to the recording prompt until conectWifi sets the flag again.
        if(isOneCome){
            isOneCome = false;
            if(VLCApplication.getWifiFamily() != 0) {
                showProgress(getString(R.string.synchronizationTimeNow));
                setDVRData();
            }
        }else {
            // stopRec stored 0 before opening settings, files or photo. startRec stores 1 again
            // once recording restarts. A prompt still open from before stays the only one.
            int automatic_rec = PreferenceUtil.getInt("automatic_rec",0);
            if(automatic_rec == 0 && (dialog == null || !dialog.isShowing())){
                showTipDialog(getString(R.string.isRecTip));
                // Confirm shows a HUD and runs the mode switch followed by startRec, which stores
                // automatic_rec 1 only if the DVR accepts. Cancel leaves it at 0, so the prompt
                // returns on the next resume.
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        showProgress(getString(R.string.openRecNow));
                        automaticSwitchVideoModeAndStartRec();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Sends cmd 3001 with par 1 and chains into startRec on Status 0. A failure at this step shows
     * the same startRecFail toast as a failed start.
     */
    private void automaticSwitchVideoModeAndStartRec(){
        // 自动切换到视频模式
        String url_p = "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=3001&par=1";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url_p,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if(status == 0) {
                                startRec();
                            }else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Sends cmd 2001 with par 1. On success it stores automatic_rec 1, the counterpart of stopRec
     * storing 0, which stops onResume from prompting again.
     */
    private void startRec(){
        String url = "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=2001&par=1";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if(status == 0) {
                                PreferenceUtil.commitInt("automatic_rec",1);
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.startRecSuccess, Toast.LENGTH_SHORT).show();
                            }else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Chooses the command from the stored preference, not from the visible button. "off" sends cmd
     * 2007 with par 1; any other value, including the default "on", sends par 0. The preference
     * and the buttons change only on Status 0, so a failed request leaves both as they were.
     */
    public void homeVoice(View view){
        String voice = PreferenceUtil.getString("audio","on");
        if(voice.equals("off")){
            showProgress(getString(R.string.vioceNowOpen));
            String url = "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=2007&par=1";
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                            try {
                                int status = jsonObject.getJSONObject("Function").getInt("Status");
                                if(status == 0) {
                                    audio_open.setVisibility(View.VISIBLE);
                                    audio_close.setVisibility(View.GONE);
                                    kProgressHUD.dismiss();
                                    // This stored value is what the next tap and the next onResume
                                    // read.
                                    PreferenceUtil.commitString("audio","on");
                                    Toast.makeText(HomeActivity.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                                }else {
                                    kProgressHUD.dismiss();
                                    Toast.makeText(HomeActivity.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    kProgressHUD.dismiss();
                    Toast.makeText(HomeActivity.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                }
            });
            VLCApplication.queue.add(stringRequest);
        }else {
            showProgress(getString(R.string.vioceNowClose));
            String url = "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=2007&par=0";
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                            try {
                                int status = jsonObject.getJSONObject("Function").getInt("Status");
                                if(status == 0) {
                                    audio_open.setVisibility(View.GONE);
                                    audio_close.setVisibility(View.VISIBLE);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(HomeActivity.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                    // Stored after the toast, but still inside the success branch
                                    // only.
                                    PreferenceUtil.commitString("audio","off");
                                }else {
                                    kProgressHUD.dismiss();
                                    Toast.makeText(HomeActivity.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    kProgressHUD.dismiss();
                    Toast.makeText(HomeActivity.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                }
            });
            VLCApplication.queue.add(stringRequest);
        }
    }

    /**
     * Creates a fresh spinner on every call and stores it in kProgressHUD. Because it is
     * cancellable, the user can hide it, but the queued request keeps running and its callback
     * still calls dismiss.
     */
    private void showProgress(String label){
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * Action 1: after the SD check, isInsertSD stops recording and then RecSetting opens.
     */
    public void inSetting(View view){
        showProgress(getString(R.string.openSettingNow));
        isInsertSD(1);
    }

    /**
     * Shared gate for the four entry buttons. It reads Function.Value from cmd 3024, and only 1
     * lets the action continue. Actions 1 to 3 go on to stopRec, while 4 opens RecVideoPlayer with
     * "video" without stopping recording. Any other value, or a network error, shows the no-SD
     * toast.
     */
    private void isInsertSD(final int action){
        String url = "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=3024";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Value");
                            if(status == 1) {
                                if(action != 4){
                                    stopRec(action);
                                }else {
                                    kProgressHUD.dismiss();
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(),RecVideoPlayer.class);
                                    intent.putExtra("recOrPhoto","video");
                                    startActivity(intent);
                                }
                            }else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Sends cmd 2001 with par 0. On success it stores automatic_rec 0, so returning to this screen
     * offers to restart recording. Action 1 opens RecSetting and 2 opens FilesManager. Action 3
     * chains into switchPhotoModeAndInActivity, which keeps the HUD until its own reply.
     */
    private void stopRec(final int action){
        String url = "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=2001&par=0";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if(status == 0) {
                                // Stored before the switch, so the value is 0 even for action 3
                                // when the later mode switch fails.
                                PreferenceUtil.commitInt("automatic_rec",0);
                                switch (action){
                                    case 1:
                                        kProgressHUD.dismiss();
                                        Intent intent = new Intent(HomeActivity.this, RecSetting.class);
                                        startActivity(intent);
                                        break;
                                    case 2:
                                        kProgressHUD.dismiss();
                                        Intent intent2 = new Intent(HomeActivity.this, FilesManager.class);
                                        startActivity(intent2);
                                        break;
                                    case 3:
                                        switchPhotoModeAndInActivity();
                                        break;
                                    default:
                                        break;
                                }
                            }else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Last step of the photo path. It sends cmd 3001 with par 0 and, on Status 0, opens
     * RecVideoPlayer with recOrPhoto set to "photo"; action 4 opens the same screen with "video".
     */
    private void switchPhotoModeAndInActivity(){
        // 自动切换到照片模式
        String url_p = "http://" + "192.168.1.254" + ":" + "80" + "/?custom=1&cmd=3001&par=0";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url_p,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if(status == 0) {
                                kProgressHUD.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(),RecVideoPlayer.class);
                                intent.putExtra("recOrPhoto","photo");
                                startActivity(intent);
                            }else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Press twice to exit. The first press, or any press more than 2000 ms after the last hint,
     * shows the hint and restarts the window. For example, presses at 0 ms and 1500 ms exit, while
     * presses at 0 ms and 2500 ms show the hint again and open a new window ending at 4500 ms.
     */
    @Override
    public void onBackPressed() {
        if( isFirst ){
            Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
            isFirst =false;
        }else {
            if(System.currentTimeMillis() - lastTime <= 2000){
                // Ends the whole process rather than only finishing this activity.
                System.exit(1);
            }else {
                Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Action 2: after the SD check and the recording stop, FilesManager opens.
     */
    public void inFileManager(View view){
        showProgress(getString(R.string.filesManagerNow));
        isInsertSD(2);
    }

    /**
     * Action 3: adds a mode switch after the recording stop, then RecVideoPlayer opens with
     * "photo".
     */
    public void inPhoto(View view){
        showProgress(getString(R.string.openPhotoNow));
        isInsertSD(3);
    }

    /**
     * Action 4: only the SD check runs, so recording keeps going and automatic_rec is left
     * unchanged.
     */
    public void inVideo(View view){
        showProgress(getString(R.string.inRecorderNow));
        isInsertSD(4);
    }
}
