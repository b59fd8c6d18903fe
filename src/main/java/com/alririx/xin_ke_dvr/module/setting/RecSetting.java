/*
 * Runs the recorder settings screen, which keeps a local copy of a camera's settings in
 * preferences and changes them by sending HTTP GET commands through the shared Volley queue held
 * by VLCApplication. init draws the switches and the two choice groups from stored preferences,
 * onResume refreshes the three text summaries, and onClick plus the public View-taking handlers
 * either send commands or open sub-screens. Each device command follows one pattern: show a
 * progress spinner, queue the request, pass the reply through XmlToJson, read its Function object,
 * then dismiss the spinner and either commit the preference and redraw the switch on success or
 * redraw the old state and toast on failure. Factory reset chains a one-second Timer, a Handler
 * and a settings query, and SD formatting chains two requests. EventBus registration in init and
 * removal in onDestroy let a posted upgrade-success string close the screen.
 */
package com.alririx.xin_ke_dvr.module.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.utils.BitmapUtils;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.okhttplib.HttpInfo;
import com.okhttplib.OkHttpUtil;
import com.okhttplib.bean.UploadFileInfo;
import com.okhttplib.callback.ProgressCallback;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * Implements View.OnClickListener so findView can register this activity itself on the switch
 * images and row layouts; onClick then tells the sources apart by view id.
 */
public class RecSetting extends BaseActivity implements View.OnClickListener
{
    private DisplayMetrics dm;
    private Resources resources;
    private Configuration config;
    private PackageInfo packageInfo;
    /**
     * Confirmation dialog built by showTipDialog; restoreFactorySettings and formatSD attach
     * button listeners to it right after building it, and those listeners dismiss it through this
     * field.
     */
    private NormalDialog dialog;
    /**
     * Spinner shown while a device request runs; showProgress replaces it on every call, and each
     * response and error path dismisses whichever one is current.
     */
    private KProgressHUD kProgressHUD;

    /**
     * Button labels handed to every tip dialog; index 0 labels the button whose listener is passed
     * first to setOnBtnClickL, index 1 the second.
     */
    private String[] mStringBts;
    /**
     * Switch image for sound while recording; its state lives in the audio preference and is drawn
     * only by setSwitch.
     */
    private ImageView btnAudio = null;
    /**
     * Summary texts for resolution, segment length and gravity sensitivity, filled from
     * preferences in onResume and from the device reply in getDvrState.
     */
    private TextView pictureShow, subsectionShow, gravityInductionShow;

    /**
     * Switch images whose look comes only from setSwitch; the matching preferences are voice_btn,
     * hdrStatus and automatic.
     */
    private ImageView btnVoice, hdr_btn, auto_btn;      // 语音,hdr,截屏模式
    /**
     * Check marks for the 5, 10, 15 and 20 choices; setVideoChecked makes exactly one of them
     * visible.
     */
    private ImageView ivV5, ivV10, ivV15, ivV20;    // 录影
    /**
     * Check marks for the 10, 20, 30 and 40 choices; setPhotoChecked makes exactly one of them
     * visible.
     */
    private ImageView ivP10, ivP20, ivP30, ivP40;   // 拍照

    /**
     * Returns the layout resource this activity uses.
     */
    @Override
    protected int setViewId()
    {
        return R.layout.daza_setting;
    }

    /**
     * One-time setup: registers for EventBus, prepares the dialog labels, sends an initial
     * command, draws switches and choice groups from preferences, and makes sure a local folder
     * exists. The switch and check-mark views must already be bound by findView, since setSwitch
     * and the set*Checked methods dereference them.
     */
    @Override
    protected void init()
    {
        // 注册eventbus
        EventBus.getDefault().register(this);

        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();


        // Both labels come from string resources, so they follow the app's current locale, and are
        // reused by every showTipDialog call.
        mStringBts = new String[2];     // 按钮文字数组
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);


        // 进入设置时先发送8014指令,忽略结果
        StringRequest requestYES = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=8014", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        // Both listeners are empty, so the reply and any error are dropped and nothing on this
        // screen waits for this command; adding it to the shared queue sends it asynchronously.
        VLCApplication.queue.add(requestYES);

        // 获取语音开关状态
        String voiceSwitch = PreferenceUtil.getString("voice_btn", "on");
        // Each switch follows the same rule: the stored string on draws the on image and any other
        // value, including off, draws the off image; a missing key defaults to on.
        if (voiceSwitch.equals("on"))
        {
            setSwitch(btnVoice, true);
        }
        else
        {
            setSwitch(btnVoice, false);
        }

        //获取录影时声音开关状态
        String audioSwitch = PreferenceUtil.getString("audio", "on");
        if (audioSwitch.equals("on"))
        {
            setSwitch(btnAudio, true);
        }
        else
        {
            setSwitch(btnAudio, false);
        }

        // 获取截屏模式开关状态
        String autoSwitch = PreferenceUtil.getString("automatic", "on");
        if (autoSwitch.equals("on"))
        {
            setSwitch(auto_btn, true);
        }
        else
        {
            setSwitch(auto_btn, false);
        }

        // 获取hdr开关状态
        String hdrSwitch = PreferenceUtil.getString("hdrStatus", "on");
        if (hdrSwitch.equals("on"))
        {
            setSwitch(hdr_btn, true);
        }
        else
        {
            setSwitch(hdr_btn, false);
        }


        // 获取录影选中项状态
        int video_number = PreferenceUtil.getInt("video_number", 10);
        // A missing key defaults to 10; a stored number outside 5, 10, 15 and 20 is ignored by
        // setVideoChecked, so the marks stay as they were and nothing is recommitted.
        setVideoChecked(video_number);


        //获取拍照选中项状态
        int photo_number = PreferenceUtil.getInt("photo_number", 20);
        // A missing key defaults to 20; only 10, 20, 30 and 40 are accepted by setPhotoChecked,
        // other numbers leave the marks untouched.
        setPhotoChecked(photo_number);


        // 确保DVRbin目录已经建立
        File filepath = new File(BitmapUtils.getSDPath() + "/DVRbin");
        // Creates DVRbin, with any missing parent folders, under the path from
        // BitmapUtils.getSDPath only when it is absent; an existing folder is left as it is.
        if (!filepath.exists())
        {
            filepath.mkdirs();
        }
    }


    /**
     * 获取WiFi的ssid(热点名字)
     */
    public String getSSID()
    {
        // Returns the connected network name without its surrounding double quotes, or an empty
        // string when there is no WifiManager, no connection info, or the name is not quoted.
        // Example: a reported name of "abc", five characters with the quotes, passes the check and
        // yields abc; an unquoted name yields an empty string.
        Context context = getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
        if (wm != null)
        {
            WifiInfo wi = wm.getConnectionInfo();//获取当前wifi连接信息
            if (wi != null)
            {
                String ssid = wi.getSSID();
                // Requiring a length above 2 guarantees at least one character between the quotes;
                // a value made only of two quotes has length 2 and falls through to the empty
                // result.
                if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
                {
                    return ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        return "";
    }

    /**
     * 显示dialog
     *
     * @param content dialog中显示的文字
     */
    private void showTipDialog(String content)
    {
        // Builds a fresh NormalDialog on each call and stores it in dialog, so callers attach
        // their button listeners to the field after this returns.
        dialog = new NormalDialog(RecSetting.this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)//
                .cornerRadius(5)
                .content(content)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        // An outside tap does not close it; the button listeners attached by the caller dismiss
        // it.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows an indeterminate spinner with the given label at half dim; each call creates a new HUD
     * and overwrites kProgressHUD, which the request callbacks later dismiss.
     */
    private void showProgress(String content)
    {
        kProgressHUD = KProgressHUD.create(RecSetting.this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(content);
        // Cancellable lets the user close the spinner before the device answers; the queued
        // request itself is not cancelled and its callback still runs.
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * No separate loading step here: stored state is read in init and onResume, and device state
     * only in getDvrState.
     */
    @Override
    protected void loadData()
    {

    }

    /**
     * Refreshes the three text summaries from preferences every time the screen comes to the
     * foreground, so values written to these keys while another screen was on top show on return.
     * Stored values not listed in a switch fall through and leave the previous text.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Resets the isRecVideoPlayer flag to false whenever this screen resumes.
        PreferenceUtil.commitBoolean("isRecVideoPlayer", false);

        // 获取视频分辨率
        String picture = PreferenceUtil.getString("picture", "1080");
        // Only the exact string 1080 shows the 1080 label; any other stored value, such as 720,
        // shows 1280*720p.
        if (picture.equals("1080"))
        {
            pictureShow.setText("1920*1080p");
        }
        else
        {
            pictureShow.setText("1280*720p");
        }

        // 获取分段
        String split_video = PreferenceUtil.getString("subsection", "3");
        // Keys 0 to 3 match the strings getDvrState commits for Cmd 2003 statuses 0 to 3, so the
        // stored string and the device status share one numbering; the default 3 shows the
        // five-minute label.
        switch (split_video)
        {
            case "0":
                subsectionShow.setText(R.string.close);
                break;
            case "1":
                subsectionShow.setText(R.string.oneMinutes);
                break;
            case "2":
                subsectionShow.setText(R.string.threeMinutes);
                break;
            case "3":
                subsectionShow.setText(R.string.fiveMinutes);
                break;
        }

        // 获取重力感应
        String gravity = PreferenceUtil.getString("gravity", "mid");
        // The stored words close, low, mid and gao match what getDvrState commits for Cmd 2011
        // statuses 0 to 3; a missing key defaults to mid.
        switch (gravity)
        {
            case "close":
                gravityInductionShow.setText(R.string.close);
                break;
            case "low":
                gravityInductionShow.setText(R.string.dilinmin);
                break;
            case "mid":
                gravityInductionShow.setText(R.string.zhonglinmin);
                break;
            case "gao":
                gravityInductionShow.setText(R.string.gaolinmin);
                break;
        }
    }

    /**
     * Listeners are wired in findView, so nothing is needed here.
     */
    @Override
    protected void initEvents()
    {
    }

    /**
     * Binds the summary texts, switch images, row layouts and check marks. The row layouts are
     * locals because only their clicks matter; the check-mark images are kept in fields for
     * setVideoChecked and setPhotoChecked.
     */
    @Override
    protected void findView()
    {
        pictureShow = (TextView) findViewById(R.id.picture_show);               //视频尺寸
        subsectionShow = (TextView) findViewById(R.id.subsection_show);         //视频分段
        gravityInductionShow = (TextView) findViewById(R.id.gravity_induction_show); //重力感应
        btnAudio = (ImageView) findViewById(R.id.audio_btn);                    // 声音开关
        btnVoice = (ImageView) findViewById(R.id.voice_btn);                    // APP语音开关
        hdr_btn = (ImageView) findViewById(R.id.hdr_btn);                       // hdr开关
        auto_btn = (ImageView) findViewById(R.id.auto_btn);                     // 自动截屏模式开关

        // All four switches share this activity as listener; onClick branches on their ids.
        btnAudio.setOnClickListener(this);
        hdr_btn.setOnClickListener(this);
        auto_btn.setOnClickListener(this);
        btnVoice.setOnClickListener(this);

        LinearLayout layout_p10, layout_p20, layout_p30, layout_p40;
        LinearLayout layout_v5, layout_v10, layout_v15, layout_v20;

        layout_p10 = (LinearLayout) findViewById(R.id.layout_p10);
        layout_p20 = (LinearLayout) findViewById(R.id.layout_p20);
        layout_p30 = (LinearLayout) findViewById(R.id.layout_p30);
        layout_p40 = (LinearLayout) findViewById(R.id.layout_p40);

        layout_v5 = (LinearLayout) findViewById(R.id.layout_v5);
        layout_v10 = (LinearLayout) findViewById(R.id.layout_v10);
        layout_v15 = (LinearLayout) findViewById(R.id.layout_v15);
        layout_v20 = (LinearLayout) findViewById(R.id.layout_v20);


        // The layout_ota row is routed through onClick, which opens UpgradeActivity.
        LinearLayout layout_ota = (LinearLayout) findViewById(R.id.layout_ota);
        layout_ota.setOnClickListener(this);

        layout_p10.setOnClickListener(this);
        layout_p20.setOnClickListener(this);
        layout_p30.setOnClickListener(this);
        layout_p40.setOnClickListener(this);

        layout_v5.setOnClickListener(this);
        layout_v10.setOnClickListener(this);
        layout_v15.setOnClickListener(this);
        layout_v20.setOnClickListener(this);

        // One check-mark image per choice; after setVideoChecked or setPhotoChecked runs, only one
        // image per group is visible.
        ivV5 = (ImageView) findViewById(R.id.iv_v5);
        ivV10 = (ImageView) findViewById(R.id.iv_v10);
        ivV15 = (ImageView) findViewById(R.id.iv_v15);
        ivV20 = (ImageView) findViewById(R.id.iv_v20);

        ivP10 = (ImageView) findViewById(R.id.iv_p10);
        ivP20 = (ImageView) findViewById(R.id.iv_p20);
        ivP30 = (ImageView) findViewById(R.id.iv_p30);
        ivP40 = (ImageView) findViewById(R.id.iv_p40);

    }

    /**
     * Closes the screen; takes a View so it matches a click-handler signature.
     */
    public void colseSetting(View view)
    {
        finish();
    }

    /**
     * Also only finishes the activity; no setting is changed here.
     */
    public void reset(View view)
    {
        finish();
    }

    /**
     * Moves the factory-reset follow-up from the Timer thread to the thread that created this
     * handler; the field is initialized while the activity is constructed on the main thread, so
     * getDvrState and its view updates start there.
     */
    @SuppressLint("HandlerLeak")
    Handler closeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Any message triggers the query; the what value 1 sent by the timer is not examined.
            getDvrState();
        }
    };


    // 得到行车记录仪状态
    private void getDvrState()
    {

        // Queries the device's current settings after a factory reset and writes each one into
        // preferences and onto the screen. The reply holds parallel Cmd and Status arrays, where
        // Status at index i belongs to Cmd at index i. Success ends with the local-only settings
        // also reset and a success toast; a parse failure or a network error dismisses the spinner
        // and shows the failure toast.
        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80?custom=1&cmd=3014", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String s)
            {

                // The XML reply is converted first; every field below is read from the Function
                // object of the result.
                JSONObject json = XmlToJson.convertXml2Json(s.toString());

                try
                {
                    JSONObject Function = json.getJSONObject("Function");

                    // A Status array shorter than Cmd makes getInt throw JSONException, which
                    // lands in the catch below and reports failure even though earlier entries
                    // were already applied.
                    JSONArray Status = Function.getJSONArray("Status");
                    JSONArray Cmd = Function.getJSONArray("Cmd");


                    // Command ids with no case here reach default and are skipped without touching
                    // preferences.
                    for (int i = 0; i < Cmd.length(); i++)
                    {
                        switch (Cmd.getInt(i))
                        {
                            // Status 1 maps to 720 and every other value to 1080. Example: Cmd
                            // 2002 with Status 0 shows 1920*1080p and stores 1080, which onResume
                            // later reads back.
                            case 2002: // 分辨率
                                if (Status.getInt(i) == 1)  // 720p
                                {
                                    pictureShow.setText("1280*720p");
                                    PreferenceUtil.commitString("picture", "720");
                                }
                                else // 1080p
                                {
                                    pictureShow.setText("1920*1080p");
                                    PreferenceUtil.commitString("picture", "1080");
                                }

                                break;

                            case 2003: // 分段
                                // Status 0 to 3 are stored as the strings 0 to 3; any other status
                                // changes neither the text nor the preference.
                                switch (Status.getInt(i))
                                {
                                    case 0:
                                        subsectionShow.setText(R.string.close);
                                        PreferenceUtil.commitString("subsection", "0");
                                        break;

                                    case 1:
                                        subsectionShow.setText(R.string.oneMinutes);
                                        PreferenceUtil.commitString("subsection", "1");
                                        break;

                                    case 2:
                                        subsectionShow.setText(R.string.threeMinutes);
                                        PreferenceUtil.commitString("subsection", "2");
                                        break;

                                    case 3:
                                        subsectionShow.setText(R.string.fiveMinutes);
                                        PreferenceUtil.commitString("subsection", "3");
                                        break;
                                }
                                break;

                            case 2004: // HDR

                                // Unlike the other on/off cases, HDR tests 1 and 0 separately, so
                                // any other status leaves both the preference and the switch
                                // unchanged.
                                if (Status.getInt(i) == 1)//hdr开启
                                {
                                    PreferenceUtil.commitString("hdrStatus", "on");
                                    setSwitch(hdr_btn, true);
                                }
                                else if (Status.getInt(i) == 0)//hdr 关闭
                                {
                                    PreferenceUtil.commitString("hdrStatus", "off");
                                    setSwitch(hdr_btn, false);
                                }
                                break;

                            // Status 1 means on; every other value is taken as off.
                            case 2007: // 录影时声音
                                if (Status.getInt(i) == 1)// 声音开启
                                {
                                    setSwitch(btnAudio, true);
                                    PreferenceUtil.commitString("audio", "on");
                                }
                                else // 声音关闭
                                {
                                    setSwitch(btnAudio, false);
                                    PreferenceUtil.commitString("audio", "off");
                                }
                                break;

                            case 2011: // 重力感应
                                switch (Status.getInt(i))
                                {
                                    case 0:
                                        gravityInductionShow.setText(R.string.close);
                                        PreferenceUtil.commitString("gravity", "close");
                                        break;

                                    case 1:
                                        gravityInductionShow.setText(R.string.dilinmin);
                                        PreferenceUtil.commitString("gravity", "low");
                                        break;

                                    case 2:
                                        gravityInductionShow.setText(R.string.zhonglinmin);
                                        PreferenceUtil.commitString("gravity", "mid");
                                        break;

                                    case 3:
                                        gravityInductionShow.setText(R.string.gaolinmin);
                                        PreferenceUtil.commitString("gravity", "gao");
                                        break;
                                }
                                break;

                            // Status 1 turns the voice switch and voice_btn on; any other value
                            // turns both off.
                            case 8016:  // 语音开关
                                if (Status.getInt(i) == 1)
                                {
                                    setSwitch(btnVoice, true);
                                    PreferenceUtil.commitString("voice_btn", "on");
                                }
                                else
                                {
                                    setSwitch(btnVoice, false);
                                    PreferenceUtil.commitString("voice_btn", "off");
                                }

                            default:
                                break;
                        }


                    }

                    // 自动截屏模式默认为开
                    PreferenceUtil.commitString("automatic", "on");
                    // The automatic setting is not read from the reply; it is set on locally, as
                    // are the two choice groups below, whatever the device returned.
                    setSwitch(auto_btn, true);

                    // 视频拍照默认值
                    setVideoChecked(10);
                    // setVideoChecked and setPhotoChecked also commit these numbers, so 10 and 20,
                    // the same defaults init uses, become the stored choices.
                    setPhotoChecked(20);

                    // 提示本地恢复成功
                    kProgressHUD.dismiss();
                    // Reached only after every Cmd entry parsed, so the success toast means the
                    // local copy now matches the reply.
                    Toast.makeText(RecSetting.this, R.string.factoryResetSuccess, Toast.LENGTH_SHORT).show();

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                kProgressHUD.dismiss();
                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
            }
        });
        // The spinner shown by restoreFactorySettings stays up until one of these two callbacks
        // dismisses it.
        VLCApplication.queue.add(request);
    }


    /**
     * 恢复出厂设置
     *
     * @param view
     */
    public void restoreFactorySettings(View view)
    {
        // Asks for confirmation, then sends the reset command; Status 0 starts a one-second timer
        // that leads to getDvrState, while any other status, a bad reply or a network error ends
        // with the failure toast. On the success path the spinner shown here is dismissed later,
        // by getDvrState's callbacks.
        showTipDialog(getString(R.string.factoryReset));

        // Listeners are given in button order: the first runs the reset, the second only closes
        // the dialog.
        dialog.setOnBtnClickL(
                new OnBtnClickL()
                {
                    @Override
                    public void onBtnClick()
                    {
                        dialog.dismiss();
                        showProgress(getString(R.string.factoryResetNow));

                        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3011", new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String s)
                            {
                                JSONObject json = XmlToJson.convertXml2Json(s.toString());

                                try
                                {
                                    JSONObject Function = json.getJSONObject("Function");

                                    // Only Status 0 counts as accepted; for example a reply whose
                                    // Function Status is 1 shows the failure toast and no settings
                                    // query follows.
                                    int i = Function.getInt("Status");
                                    if (i == 0)
                                    {
                                        // Delays the settings query by 1000 ms; the TimerTask runs
                                        // on the Timer's own thread, so it only posts to
                                        // closeHandler instead of calling getDvrState directly.
                                        final Timer closeTimer = new Timer();
                                        closeTimer.schedule(new TimerTask()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                closeHandler.sendEmptyMessage(1);
                                                // Cancelling inside the task lets the timer's thread
                                                // end after this single run.
                                                closeTimer.cancel();
                                            }
                                        }, 1000);

                                    }
                                    else
                                    {
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError volleyError)
                            {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        VLCApplication.queue.add(request);

                    }
                }, new OnBtnClickL()
                {
                    @Override
                    public void onBtnClick()
                    {
                        // Second button: closes the dialog without sending anything.
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 视频尺寸
     *
     * @param view
     */
    public void setPicture(View view)
    {
        // Opens the resolution screen; any picture value stored meanwhile is shown by onResume
        // when this screen returns.
        Intent intent = new Intent(this, PictureSetting.class);
        startActivity(intent);
    }

    /**
     * 修改密码
     *
     * @param view
     */
    public void setPsw(View view)
    {
        // Opens the password screen; nothing on this screen reads its result.
        Intent intent = new Intent(this, ModifyPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * 视频分段
     *
     * @param view
     */
    public void setSubsection(View view)
    {
        // Opens the segment screen; onResume re-reads subsection on return.
        Intent intent = new Intent(this, VideoSegmentation.class);
        startActivity(intent);
    }

    /**
     * 重力感应
     *
     * @param view
     */
    public void gravitySetting(View view)
    {
        // Opens the gravity screen; onResume re-reads gravity on return.
        startActivity(new Intent(this, GravityInduction.class));
    }

    /**
     * 格式化SD卡
     *
     * @param view
     */
    public void formatSD(View view)
    {
        // Confirms, then runs a two-request sequence: first cmd 3024, whose Function Value must be
        // 1 to continue, then formatNow. Any other value, a parse failure or an error stops here
        // with the format-failure toast, and once formatNow starts it owns dismissing the spinner.
        showTipDialog(getString(R.string.formatSDCard));
        dialog.setOnBtnClickL(
                new OnBtnClickL()
                {
                    @Override
                    public void onBtnClick()
                    {
                        dialog.dismiss();

                        showProgress(getString(R.string.formatSDCardNow));

                        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3024", new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String s)
                            {
                                JSONObject json = XmlToJson.convertXml2Json(s.toString());

                                try
                                {
                                    JSONObject Function = json.getJSONObject("Function");

                                    // This reply is judged by Value, not Status; for example Value
                                    // 0 stops before any format command is sent.
                                    int i = Function.getInt("Value");
                                    if (i == 1)
                                    {
                                        // The spinner stays up across the second request;
                                        // formatNow's callbacks dismiss it.
                                        formatNow();
                                    }
                                    else
                                    {
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError volleyError)
                            {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        VLCApplication.queue.add(request);

                    }
                }, new OnBtnClickL()
                {
                    @Override
                    public void onBtnClick()
                    {
                        dialog.dismiss();
                    }
                });
    }

    // SD卡格式化
    private void formatNow()
    {
        // Sends the format command with par=1 and reports the outcome: Status 0 is success, while
        // any other status, a parse failure or a network error shows the failure toast. Every path
        // dismisses the spinner left over from formatSD.
        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3010&par=1", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String s)
            {
                JSONObject json = XmlToJson.convertXml2Json(s.toString());
                try
                {
                    JSONObject Function = json.getJSONObject("Function");

                    // Status is read here, unlike the Value checked in formatSD's first step.
                    int i = Function.getInt("Status");
                    if (i == 0) // 格式化成功
                    {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardSuccess, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                kProgressHUD.dismiss();
                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
            }
        });
        // Called only from formatSD's success path, so the request always follows a Value 1 reply.
        VLCApplication.queue.add(request);
    }

    /**
     * 截屏模式
     *
     * @param view
     */
    public void setCaptureMode(View view)
    {
        // Opens the capture mode screen.
        Intent intent = new Intent(this, CaptureMode.class);
        startActivity(intent);
    }

    public void setLanguage(View view)
    {
        // Opens the language screen.
        startActivity(new Intent(this, LanguageSettings.class));
    }

    /**
     * 设备信息
     *
     * @param view
     */
    public void deviceInfo(View view)
    {
        // Opens the device information screen.
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Dispatches clicks by view id. The sound, HDR and voice switches read their current
     * preference, send the opposite value to the device with par=1 for on and par=0 for off, and
     * commit the new preference only after a Status 0 reply; on failure the switch image is
     * redrawn in its old state. The automatic switch and the two choice groups change only local
     * state.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {

            case R.id.audio_btn:    // 录影时声音
                // The next state comes from the preference, not from the switch image, so a
                // missing key counts as on and the first tap sends par=0.
                if (PreferenceUtil.getString("audio", "on").equals("off"))
                {

                    showProgress(getString(R.string.vioceNowOpen));

                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=1", new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String s)
                        {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try
                            {
                                JSONObject Function = json.getJSONObject("Function");

                                // The preference is written only on Status 0, so a failed request
                                // leaves audio at off and the next tap tries to turn it on again.
                                int i = Function.getInt("Status");
                                if (i == 0)
                                {
                                    kProgressHUD.dismiss();
                                    PreferenceUtil.commitString("audio", "on");
                                    setSwitch(btnAudio, true);
                                    Toast.makeText(RecSetting.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    // Redraws the switch as off, the state it had before the tap,
                                    // since the preference still says off.
                                    setSwitch(btnAudio, false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                setSwitch(btnAudio, false);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError)
                        {
                            setSwitch(btnAudio, false);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    VLCApplication.queue.add(request);
                }
                else
                {
                    showProgress(getString(R.string.vioceNowClose));

                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=0", new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String s)
                        {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try
                            {
                                JSONObject Function = json.getJSONObject("Function");

                                int i = Function.getInt("Status");
                                if (i == 0)
                                {
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                    PreferenceUtil.commitString("audio", "off");
                                    setSwitch(btnAudio, false);

                                }
                                else
                                {
                                    // On failure the switch is redrawn on, matching the unchanged
                                    // preference.
                                    setSwitch(btnAudio, true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                setSwitch(btnAudio, true);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError)
                        {
                            setSwitch(btnAudio, true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    VLCApplication.queue.add(request);
                }
                break;
            case R.id.hdr_btn:  //  HDR开关
                // Same flow as the sound switch, with hdrStatus and cmd 2004; a missing key counts
                // as on, so the first tap sends par=0.
                if (PreferenceUtil.getString("hdrStatus", "on").equals("off"))
                {
                    showProgress(getString(R.string.hdrNowOpen));

                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2004&par=1", new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String s)
                        {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try
                            {
                                JSONObject Function = json.getJSONObject("Function");

                                int i = Function.getInt("Status");
                                if (i == 0)
                                {
                                    kProgressHUD.dismiss();
                                    PreferenceUtil.commitString("hdrStatus", "on");
                                    setSwitch(hdr_btn, true);
                                    Toast.makeText(RecSetting.this, R.string.hdrOpenSuccess, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    setSwitch(hdr_btn, false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.hdrOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                setSwitch(hdr_btn, false);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.hdrOpenFail, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError)
                        {
                            setSwitch(hdr_btn, false);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.hdrOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    VLCApplication.queue.add(request);
                }
                else
                {
                    showProgress(getString(R.string.hdrNowClose));

                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2004&par=0", new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String s)
                        {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try
                            {
                                JSONObject Function = json.getJSONObject("Function");

                                int i = Function.getInt("Status");
                                if (i == 0)
                                {
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.hdrCloseSuccess, Toast.LENGTH_SHORT).show();
                                    PreferenceUtil.commitString("hdrStatus", "off");
                                    setSwitch(hdr_btn, false);

                                }
                                else
                                {
                                    setSwitch(hdr_btn, true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.hdrCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                setSwitch(hdr_btn, true);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.hdrCloseFail, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError)
                        {
                            setSwitch(hdr_btn, true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.hdrCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    VLCApplication.queue.add(request);
                }
                break;

            case R.id.auto_btn: // 自动截屏模式
                // Local only: flips the preference and image with no device request, so this
                // branch has no failure path.
                if (PreferenceUtil.getString("automatic", "on").equals("off"))
                {
                    setSwitch(auto_btn, true);
                    PreferenceUtil.commitString("automatic", "on");
                }
                else
                {
                    setSwitch(auto_btn, false);
                    PreferenceUtil.commitString("automatic", "off");
                }
                break;


            case R.id.voice_btn:    // APP语音开关
                // Same flow with voice_btn and cmd 8016; the device is asked first and the
                // preference follows only on Status 0.
                if (PreferenceUtil.getString("voice_btn", "on").equals("off"))
                {
                    // 打开语音
                    showProgress(getString(R.string.speechNowOpen));

                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8016&par=1", new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String s)
                        {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try
                            {
                                JSONObject Function = json.getJSONObject("Function");

                                int i = Function.getInt("Status");
                                if (i == 0)
                                {
                                    kProgressHUD.dismiss();
                                    PreferenceUtil.commitString("voice_btn", "on");
                                    setSwitch(btnVoice, true);
                                    Toast.makeText(RecSetting.this, R.string.speechOpenSuccess, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    setSwitch(btnVoice, false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.speechOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                setSwitch(btnVoice, false);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.speechOpenFail, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError)
                        {
                            setSwitch(btnVoice, false);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.speechOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    VLCApplication.queue.add(request);


                }
                else
                {
                    // 关闭语音
                    showProgress(getString(R.string.speechNowClose));

                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8016&par=0", new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String s)
                        {
                            JSONObject json = XmlToJson.convertXml2Json(s.toString());
                            try
                            {
                                JSONObject Function = json.getJSONObject("Function");

                                int i = Function.getInt("Status");
                                if (i == 0)
                                {
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.speechCloseSuccess, Toast.LENGTH_SHORT).show();
                                    PreferenceUtil.commitString("voice_btn", "off");
                                    setSwitch(btnVoice, false);

                                }
                                else
                                {
                                    setSwitch(btnVoice, true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.speechCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                setSwitch(btnVoice, true);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.speechCloseFail, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError)
                        {
                            setSwitch(btnVoice, true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.speechCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    VLCApplication.queue.add(request);

                }

                break;

            // Choice rows only move the check marks and commit the number; no request is sent to
            // the device.
            case R.id.layout_p10:
                setPhotoChecked(10);
                break;
            case R.id.layout_p20:
                setPhotoChecked(20);
                break;
            case R.id.layout_p30:
                setPhotoChecked(30);
                break;
            case R.id.layout_p40:
                setPhotoChecked(40);
                break;

            case R.id.layout_v5:
                setVideoChecked(5);
                break;
            case R.id.layout_v10:
                setVideoChecked(10);
                break;
            case R.id.layout_v15:
                setVideoChecked(15);
                break;
            case R.id.layout_v20:
                setVideoChecked(20);
                break;

            // Opens the upgrade screen; onUpgradeEvent closes this screen when a matching string
            // is posted.
            case R.id.layout_ota:
                startActivity(new Intent(this, UpgradeActivity.class));
                break;

        }
    }

    /**
     * 录影选中项
     *
     * @param type
     */
    private void setVideoChecked(int type)
    {
        // Acts only on 5, 10, 15 or 20; any other number changes neither the marks nor the
        // preference. For 15, ivV15 becomes visible, the other three become INVISIBLE and keep
        // their space, and 15 is committed under video_number.
        if (type == 5 || type == 10 || type == 15 || type == 20)
        {
            ivV5.setVisibility(type == 5 ? View.VISIBLE : View.INVISIBLE);
            ivV10.setVisibility(type == 10 ? View.VISIBLE : View.INVISIBLE);
            ivV15.setVisibility(type == 15 ? View.VISIBLE : View.INVISIBLE);
            ivV20.setVisibility(type == 20 ? View.VISIBLE : View.INVISIBLE);
            // The committed number is what init reads back, with default 10, the next time the
            // screen opens.
            PreferenceUtil.commitInt("video_number", type);
        }
    }

    /**
     * 拍照选中项
     *
     * @param type
     */
    private void setPhotoChecked(int type)
    {
        // Acts only on 10, 20, 30 or 40. For 40, ivP40 becomes visible, the other three INVISIBLE,
        // and 40 is committed under photo_number, which init reads back with default 20.
        if (type == 10 || type == 20 || type == 30 || type == 40)
        {
            ivP10.setVisibility(type == 10 ? View.VISIBLE : View.INVISIBLE);
            ivP20.setVisibility(type == 20 ? View.VISIBLE : View.INVISIBLE);
            ivP30.setVisibility(type == 30 ? View.VISIBLE : View.INVISIBLE);
            ivP40.setVisibility(type == 40 ? View.VISIBLE : View.INVISIBLE);
            PreferenceUtil.commitInt("photo_number", type);
        }
    }


    /**
     * Shows state only through the background image and never touches preferences, so callers keep
     * image and preference in step themselves; the view must already be bound, since a null view
     * would throw.
     */
    private void setSwitch(View view, boolean status)
    {
        if (status)
        {
            view.setBackgroundResource(R.mipmap.cc_btn_switch_on);
        }
        else
        {
            view.setBackgroundResource(R.mipmap.cc_btn_switch_off);
        }
    }

    /**
     * Uploads a fixed .bin file name from the root of external storage; progress and result only
     * go to the log.
     */
    public void upLoad(View view)
    {
        uploadFile(Environment.getExternalStorageDirectory().getPath() + "/FW96655A.bin");
    }

    private void uploadFile(String filePath)
    {
        // TextUtils.isEmpty covers both null and empty paths; the toast and early return keep such
        // a path from reaching the upload.
        if (TextUtils.isEmpty(filePath))
        {
            Toast.makeText(this, "请选择上传文件！", Toast.LENGTH_LONG).show();
            return;
        }

        // The file is sent under the form field name uploadFile; the progress callback logs each
        // percent and onResponseMain logs completion, neither touching the UI.
        HttpInfo info = HttpInfo.Builder().setUrl("http://192.168.1.254")
                .addUploadFile(
                        new UploadFileInfo().setInterfaceParamName("uploadFile")
                                .setFilePathWithName(filePath)
                                .setProgressCallback(
                                        new ProgressCallback()
                                        {
                                            @Override
                                            public void onProgressMain(int percent, long bytesWritten, long totalBytes, boolean done)
                                            {
                                                Log.e("test", "上传进度：" + percent);
                                            }

                                            @Override
                                            public void onResponseMain(String msg, HttpInfo info)
                                            {
                                                Log.e("test", "上传成功");
                                            }
                                        })
                )
                .build();

        // doUploadFileAsync is asynchronous; results arrive only through the callbacks above.
        OkHttpUtil.getDefault(this).doUploadFileAsync(info);
    }

    /**
     * Unregisters from EventBus when the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the register call in init; without it the destroyed activity would stay
        // subscribed on the default bus.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives every String posted on the default bus while this screen is registered; POSTING
     * runs it on the thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUpgradeEvent(String str)
    {
        // Substring match, so any posted string containing upgrade_suc, such as ok_upgrade_suc,
        // finishes the screen; every other string is ignored.
        if (str.contains("upgrade_suc"))
        {
            finish();
        }
    }

}
