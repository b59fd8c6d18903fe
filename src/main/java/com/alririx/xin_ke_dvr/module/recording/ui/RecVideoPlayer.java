/*
 * Controls a dash-cam recorder at a fixed LAN address from a live-view screen. Each action is a
 * Volley GET with a numbered cmd, and the XML reply is converted to JSON; its Function.Status or
 * Function.Value decides the next request or the UI change. The intent extra recOrPhoto picks the
 * start: "video" runs a chain that syncs settings, sets the recorder's date and time, starts
 * recording and then starts live view, while any other value starts with recState 0 and the
 * recording controls hidden. The recorder also pushes status tags over a TCP line reader and a UDP
 * listener, and both map them to what codes posted to timerHandler, which changes views and the
 * clock counters on its own thread. The flags recState and recBtnState, the minute and second
 * counters, oneCome and four Timers are shared by click handlers, reply callbacks and lifecycle
 * methods. Settings and the files screen open only once no recording is running, and onResume then
 * restarts recording.
 */
package com.alririx.xin_ke_dvr.module.recording.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.ccadk.dvr.RemoteActivity;
import com.alririx.xin_ke_dvr.ccadk.util.ClearCacheHelper;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.alririx.xin_ke_dvr.module.setting.RecSetting;
import com.wellarel.dzplayer.view.DZLiveVideoView;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import melo.com.androidsocket.listener.OnMessageReceiveListener;
import melo.com.androidsocket.socket.udp.UDPSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * The class has no locking. UI and counter state change only from click handlers, Volley reply
 * callbacks (delivered on the main thread) and timerHandler, so they all run on one thread.
 */
public class RecVideoPlayer extends BaseActivity {

    /**
     * Live-view player. whichDvrPlayer gives it a source once, onPause stops it, onResume plays it
     * again when it has a source, and onDestroy releases it.
     */
    private DZLiveVideoView mVideoView;
    /**
     * True while the UI shows recording running. The startRecTap methods set it and the stopRecTap
     * methods clear it. startRecTap2 and stopRecTap2 check it first, so a repeated start or stop
     * push does not reset the clock.
     */
    private boolean recBtnState = false;
    private Button fullScreen, exit_fullScreen, switch_camera, open_voice, close_voice;
    private RelativeLayout head, foot;
    private View view;
    /**
     * Every route into settings or the files screen sets this to 1. onResume then restarts
     * recording whenever recBtnState is false, and nothing in this class sets it back to 0.
     */
    int oneCome = 0;        //标记做过进入设置操作的标记
    private Configuration config;
    private Resources resources;
    private DisplayMetrics dm;
    /**
     * 1 at video entry and after the recorder accepts cmd 3001 par=1. 0 on photo entry or after
     * cmd 3001 par=0 succeeds in stopRecTap1. While it is 0, back, the record button, settings and
     * files all send the par=1 command first.
     */
    private int recState = 1;
    private LinearLayout rec_time, take_photo, start_take_photo, video_start, video_stop;
    /**
     * loadTimer ticks the date and time labels, and recTimer drives the recording clock. modeTimer
     * fires the one-shot return to par=1 mode, and refreshTimer runs an empty task that onStop
     * cancels and onResume recreates.
     */
    private Timer loadTimer, recTimer, refreshTimer, modeTimer;
    private TextView load_data, load_time, rec_minute, rec_second;
    /**
     * Clock counters. countRecTime seeds them and timerHandler messages 2 and 3 advance them,
     * always on the handler's thread.
     */
    private int minute, second;
    Handler timerHandler;
    private String recOrPhoto;
    /**
     * Created once in onResume for video entry and stopped in onDestroy. Every message it receives
     * goes through handleUdpMessage.
     */
    private UDPSocket udpSocket;
    private SoundPool sp;
    /**
     * Raw map from keys 1, 2 and 3 to SoundPool sample ids. playSound looks an id up by key and
     * parses it back from its text form.
     */
    private HashMap spMap;
    private NormalDialog dialog;
    /**
     * Two button labels for showTipDialog, confirm first and cancel second, filled in init.
     */
    private String[] mStringBts;
    /**
     * Lock icon. Message 6 shows it. Message 9, the clock's minute handling, a successful stop and
     * each resume hide it.
     */
    private ImageView lockRec;
    /**
     * Holds the HUD from the latest showProgress call. Each call replaces it, so a dismiss through
     * this field reaches only the newest one.
     */
    private KProgressHUD kProgressHUD;
    private CustomAlertDialog errorConnectDialog;
    /**
     * Back-press state for onBackPressed. isFirst is cleared at the first press and never set
     * again, and lastTime holds the time of the last counted press in milliseconds.
     */
    private boolean isFirst = true;
    private long lastTime;
    /**
     * Next par value for cmd 3028; switchCamera keeps it within 0 to 3.
     */
    int switchCameraOrder = 0;      //切换镜头的顺序值
    /**
     * Volatile because the reader thread writes it and onDestroy reads it on the main thread. It
     * holds the TCP status connection so onDestroy can end the blocking read.
     */
    private volatile Socket statusSocket;

    @Override
    protected int setViewId() {
        return R.layout.video_player;
    }

    @Override
    protected void findView() {
        fullScreen = (Button) findViewById(R.id.fullScreen);
        switch_camera = (Button) findViewById(R.id.switch_camera);
        load_data = (TextView) findViewById(R.id.load_data);
        load_time = (TextView) findViewById(R.id.load_time);
        rec_minute = (TextView) findViewById(R.id.rec_minute);
        rec_second = (TextView) findViewById(R.id.rec_second);
        close_voice = (Button) findViewById(R.id.close_voice);
        open_voice = (Button) findViewById(R.id.open_voice);
        exit_fullScreen = (Button) findViewById(R.id.exit_fullScreen);
        foot = (RelativeLayout) findViewById(R.id.foot);
        head = (RelativeLayout) findViewById(R.id.head);
        view = findViewById(R.id.tag_view);
        mVideoView = (DZLiveVideoView) findViewById(R.id.video_view);
        video_start = (LinearLayout) findViewById(R.id.video_start);
        video_stop = (LinearLayout) findViewById(R.id.video_stop);
        rec_time = (LinearLayout) findViewById(R.id.rec_time);
        start_take_photo = (LinearLayout) findViewById(R.id.start_take_photo);
        take_photo = (LinearLayout) findViewById(R.id.take_photo);
        lockRec = (ImageView) findViewById(R.id.lockRec);
    }

    /**
     * Order matters here. The handler must exist before loadTimer's first tick posts to it, and
     * recOrPhoto must be read before the entry branch. onResume also relies on recOrPhoto being
     * non-null.
     */
    @Override
    protected void init() {
        // Clears backstage_rec, so onResume resyncs the recording clock only if something sets the
        // flag to 1 after this screen opens.
        PreferenceUtil.commitInt("backstage_rec", 0);
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);

        // Created with the no-argument constructor, so messages run on the looper of the thread
        // that runs init. Worker threads, Timers and socket readers only post codes, and all view
        // and counter work happens here.
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // what codes: 1 refreshes the date and time labels, and 2 and 3 are clock
                    // ticks. 4 is the automatic mode return, 6 and 9 show and hide the lock icon,
                    // and 7 and 8 stop and start the recording UI. 10 and 11 turn voice on and
                    // off, and 12 is the connection error dialog.
                    case 1:     //加载时间和日期
                        load_data.setText(getPhoneDate());
                        load_time.setText(getPhoneTime());
                        break;
                    case 2:
                        rec_time.setVisibility(View.VISIBLE);
                        // Example: at 09:59 the next tick makes second 60, which resets to 0 with
                        // minute 10. The minute label then shows "10" without a padding zero.
                        second++;
                        if (second < 10) {
                            rec_second.setText("0" + second);
                        } else {
                            rec_second.setText("" + second);
                        }
                        // Unsegmented mode keeps counting minutes without a limit.
                        if (second >= 60) {     //计时60秒之后停止计时并开始分钟的计时
                            second = 0;
                            rec_second.setText("0" + second);
                            minute++;
                            // In this mode the lock icon is hidden at every minute boundary, after
                            // a status 14 push (message 6) may have shown it.
                            lockRec.setVisibility(View.GONE);
                        }
                        // The current minute is shown on every tick. Minutes of 10 and above drop
                        // the leading zero.
                        if (minute < 10) {
                            rec_minute.setText("0" + minute);
                        } else {
                            rec_minute.setText("" + minute);
                        }
                        break;
                    // Segmented mode wraps minutes at subsection. With subsection 3, the tick
                    // after 02:59 makes second 60, so minute becomes 3 and "03:00" shows for one
                    // tick. The following tick finds minute >= 3, resets it to 0 and shows
                    // "00:01". The single padding zero fits the largest subsection value, 5.
                    case 3:
                        rec_time.setVisibility(View.VISIBLE);
                        // A seeded minute already past subsection is reset on the first tick. For
                        // example, 7 elapsed minutes read by getFinishRecTime with subsection 5
                        // restart at minute 0.
                        if (minute >= subsection) {
                            lockRec.setVisibility(View.GONE);
                            minute = 0;
                        }
                        rec_minute.setText("0" + minute);

                        second++;
                        if (second < 10) {
                            rec_second.setText("0" + second);
                        } else {
                            rec_second.setText("" + second);
                        }
                        if (second >= 60) {     //计时60秒之后停止计时并开始分钟的计时
                            second = 0;
                            rec_second.setText("0" + second);
                            minute++;
                            rec_minute.setText("0" + minute);
                        }
                        break;
                    // Posted once by automaticReturnVideoMode after 10 s. switchVideoMode shows
                    // its own HUD and sends cmd 3001 par=1.
                    case 4:
                        switchVideoMode();
                        if (modeTimer != null) {
                            modeTimer.cancel();
                        }
                        break;
                    case 6:
                        lockRec.setVisibility(View.VISIBLE);
                        break;
                    // Status pushes 6 and 10 arrive as 7, and status 9 arrives as 8. Both targets
                    // check recBtnState first, so a push that echoes an action already applied by
                    // a button changes nothing.
                    case 7:
                        stopRecTap2();
                        break;
                    case 8:
                        startRecTap2();
                        break;
                    case 9:
                        lockRec.setVisibility(View.GONE);
                        break;
                    // Voice pushes update both buttons and the stored audio value, just as a
                    // successful setVoice reply does.
                    case 10:
                        open_voice.setVisibility(View.VISIBLE);
                        close_voice.setVisibility(View.GONE);
                        PreferenceUtil.commitString("audio", "on");
                        break;
                    case 11:
                        open_voice.setVisibility(View.GONE);
                        close_voice.setVisibility(View.VISIBLE);
                        PreferenceUtil.commitString("audio", "off");
                        break;
                    // Each status 11 push builds and shows a new dialog and stores it in the
                    // field.
                    case 12:
                        errorConnectDialog = new CustomAlertDialog(RecVideoPlayer.this, null, getString(R.string.abnormal_connection), getString(R.string.zhidaole));
                        errorConnectDialog.show();
                        break;
                }
            }
        };

        // Either recorder check alone is enough to hide the camera switch button.
        if (VLCApplication.getWifiFamily() == 1) {
            switch_camera.setVisibility(View.GONE);             //不支持前后切换镜头
        }
        if (VLCApplication.isFamilyTwoWifi()) {
            switch_camera.setVisibility(View.GONE);             //不支持前后切换镜头
        }

        // Plays one stream at a time on the music stream. Samples load asynchronously and are
        // stored under keys 1 to 3 for playSound.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        spMap = new HashMap();
        spMap.put(1, sp.load(this, R.raw.xiangjishengyin, 1));  //相机拍照声音
        spMap.put(2, sp.load(this, R.raw.begin_record, 1));     //开始录像声音
        spMap.put(3, sp.load(this, R.raw.end_record, 1));       //结束录像声音

        // First runs after 1 s and then every second. Each run only posts message 1, because a
        // TimerTask runs on the Timer's own thread, not the UI thread.
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);

        resources = this.getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // Taken from the starting intent. The equals calls here and in onResume need it to be
        // non-null, so every starter must pass this extra.
        recOrPhoto = getIntent().getStringExtra("recOrPhoto");      //区分进入录像还是拍照
        // Hardware volume keys then adjust the music stream, the one SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (recOrPhoto.equals("video")) {               //进入录像界面
            // The HUD created here is the one that whichDvrPlayer and the chain's failure branches
            // dismiss without null checks.
            showProgress(getString(R.string.synchronizationTimeNow));
            // Video entry runs a strict chain in which each step starts only after the previous
            // one reports Status 0: read settings (3014) → set date (3005) → set time (3006) →
            // check SD card and start recording → read the elapsed time → start the clock and the
            // player. Any failure dismisses the progress spinner and stops the chain, except that
            // without a card or an elapsed time the player still starts.
            getDvrState();          //同步行车记录仪设置的状态信息，再调用需要的接口
        } else {                            //进入拍照界面
            // Photo entry. recState 0 makes the record button, back, settings and files send cmd
            // 3001 par=1 before anything else.
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.GONE);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.GONE);
            recState = 0;
        }
    }

    /**
     * Set after the first successful live-view reply. Later whichDvrPlayer calls, from resume or
     * repeated elapsed-time reads, then leave the player's source alone.
     */
    boolean flag = false;       //视频控件的播放状态

    /**
     * Reads the live-view link with cmd 2019 to choose the stream kind. Only the word rtsp in
     * MovieLiveViewLink is checked, and the URL played is fixed for each kind rather than taken
     * from the reply.
     */
    private void whichDvrPlayer() {
        //获取DVR的直播源
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80?custom=1&cmd=2019", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject list = jsonObject.getJSONObject("LIST");
                    String playUrl;
                    if (list.getString("MovieLiveViewLink").contains("rtsp")) {
                        playUrl = "rtsp://192.168.1.254/XXXX.mov";
                    } else {
                        playUrl = "http://192.168.1.254:8192";
                    }
                    // Only the first successful reply sets a source and starts playback. Later
                    // replies still dismiss the HUD and show the sync-success toast.
                    if (!flag) {
                        mVideoView.setDataSource(playUrl);
                        mVideoView.play();
                    }
                    flag = true;
                    // Reached only from video-entry paths, where init has already created
                    // kProgressHUD, so it is used without a null check.
                    kProgressHUD.dismiss();
                    Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeSuccess, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Timeout 500 * 1000 ms, that is 500 s, with 0 retries and the default backoff multiplier.
        // Every request in this class that calls setRetryPolicy uses these values.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // VLCApplication.queue is the shared Volley queue. Its replies are delivered on the main
        // thread, so callbacks may touch views directly.
        VLCApplication.queue.add(stringRequest);

    }

    /**
     * First step of the video entry chain. cmd 3014 returns parallel Function.Cmd and
     * Function.Status arrays, where Status[i] is the value of setting Cmd[i]. Each known setting
     * is stored in PreferenceUtil, then setDVRData continues the chain. Any JSONException stops
     * the chain with the sync-fail toast, including a missing array or a Status array shorter than
     * Cmd.
     */
    private void getDvrState() {
        String address = "http://192.168.1.254:80?custom=1&cmd=3014";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, address, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                Log.e("test", response.toString());
                Log.e("test", jsonObject.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    JSONArray status = function.getJSONArray("Status");
                    JSONArray cmd = function.getJSONArray("Cmd");
                    // Unknown command codes are skipped. Status values not listed for 2003, 2004
                    // and 2011 leave the stored value unchanged. Example: Cmd [2002, 2007] with
                    // Status [1, 0] stores picture "720", shows close_voice and stores audio
                    // "off".
                    for (int i = 0; i < cmd.length(); i++) {
                        switch (cmd.getInt(i)) {
                            case 2002:
                                if (status.getInt(i) == 1) {
                                    PreferenceUtil.commitString("picture", "720");
                                } else {
                                    PreferenceUtil.commitString("picture", "1080");
                                }
                                break;
                            case 2003:
                                // The stored index 0 to 3 is later mapped by countRecTime to 0, 1,
                                // 3 or 5 minutes.
                                switch (status.getInt(i)) {
                                    case 0:
                                        PreferenceUtil.commitString("subsection", "0");
                                        break;
                                    case 1:
                                        PreferenceUtil.commitString("subsection", "1");
                                        break;
                                    case 2:
                                        PreferenceUtil.commitString("subsection", "2");
                                        break;
                                    case 3:
                                        PreferenceUtil.commitString("subsection", "3");
                                        break;
                                }
                                break;
                            case 2004:
                                switch (status.getInt(i)) {
                                    case 0:
                                        PreferenceUtil.commitString("hdrStatus", "off");
                                        break;
                                    case 1:
                                        PreferenceUtil.commitString("hdrStatus", "on");
                                        break;
                                }
                                break;
                            // Audio is the only setting here that also changes views, which is
                            // allowed because this callback runs on the main thread.
                            case 2007:
                                if (status.getInt(i) == 1) {
                                    open_voice.setVisibility(View.VISIBLE);
                                    close_voice.setVisibility(View.GONE);
                                    PreferenceUtil.commitString("audio", "on");
                                } else {
                                    open_voice.setVisibility(View.GONE);
                                    close_voice.setVisibility(View.VISIBLE);
                                    PreferenceUtil.commitString("audio", "off");
                                }
                                break;
                            case 2011:
                                switch (status.getInt(i)) {
                                    case 0:
                                        PreferenceUtil.commitString("gravity", "close");
                                        break;
                                    case 1:
                                        PreferenceUtil.commitString("gravity", "low");
                                        break;
                                    case 2:
                                        PreferenceUtil.commitString("gravity", "mid");
                                        break;
                                    case 3:
                                        PreferenceUtil.commitString("gravity", "gao");
                                        break;
                                }
                                break;
                        }
                    }
                    // Called only after every entry has been stored, so countRecTime later reads
                    // the fresh subsection value.
                    setDVRData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        // No retry policy is set on this request, so Volley's default applies instead of the 500 s
        // policy of the later steps.
        VLCApplication.queue.add(stringRequest);

    }

    /**
     * Second chain step. Sends the phone date as yyyy-MM-dd in the str parameter of cmd 3005; only
     * Status 0 moves on to setDVRTime.
     */
    private void setDVRData() {
        String date = getPhoneDate();
        String address = "http://192.168.1.254:80/?custom=1&cmd=3005&str=" + date;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, address, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    int status = jsonObject1.getInt("Status");
                    if (status == 0) {
                        setDVRTime();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);

    }

    /**
     * Third chain step. Sends the 24-hour HH:mm:ss time with cmd 3006. On Status 0 it checks the
     * card with action 1, the entry action that still starts live view when no card is found.
     */
    private void setDVRTime() {
        String time = getPhoneTime();
        String address = "http://192.168.1.254:80/?custom=1&cmd=3006&str=" + time;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, address, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    int status = jsonObject1.getInt("Status");
                    if (status == 0) {
                        checkSDAndStartRec(1);
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);

    }

    /**
     * Two presses within 2000 ms end the process with System.exit(1). A press after a longer gap
     * shows the hint again and restarts the window. Example: presses at 0 and 1500 ms exit;
     * presses at 0 and 2500 ms do not, but a third press at 3000 ms does.
     */
    @Override
    public void onBackPressed() {
        if (isFirst) {
            Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
            isFirst = false;
        } else {
            if (System.currentTimeMillis() - lastTime <= 2000) {
                System.exit(1);
            } else {
                Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Runs the blocking TCP status reader off the main thread. The declared IOException is never
     * thrown from here, because the thread catches it. onResume calls this once per activity,
     * together with the UDP listener; onDestroy closes the connection.
     */
    private void connectSocket() throws IOException {
        new Thread() {
            @Override
            public void run() {
                try {
                    connectUdpSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Opens a TCP Socket on port 3333 and blocks in readLine until end of stream, so it must run
     * off the main thread, as connectSocket arranges. An IOException from connecting or reading
     * propagates to connectSocket's catch.
     */
    protected void connectUdpSocket() throws IOException {
        // Port 3333 carries the recorder's pushed status messages. onDestroy ends the reading.
        Socket socket = statusSocket = new Socket("192.168.1.254", 3333);
        InputStream inputStream = socket.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        // 把行车记录仪推送的状态码转发给 timerHandler
        String line;
        // readLine returns null at end of stream, which onDestroy causes through shutdownInput.
        // Codes posted: 14→6, 10→7, 9→8, 6→7, 15→9, 4→10, 5→11, 11→12; handleUdpMessage uses the
        // same table.
        while ((line = bufferedReader.readLine()) != null) {
            // Each pushed message is taken as exactly four lines joined together, and only the
            // combined text is searched for a status tag. If a message has a different line count,
            // the tags land in different reads. The reader ends at end of stream.
            String str = line + bufferedReader.readLine() + bufferedReader.readLine()
                    + bufferedReader.readLine();

            // Tags are matched with their angle brackets, so "<Status>4</Status>" cannot match
            // inside "<Status>14</Status>". Only the first tag found in this order is acted on for
            // each four-line group. If the stream ends inside a group, each missing line is
            // appended as the text "null", and the next readLine ends the loop.
            if (str.contains("<Status>14</Status>")) {
                // The short thread only posts the code; timerHandler does the view work on its own
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(6);
                    }
                }.start();
            } else if (str.contains("<Status>10</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (str.contains("<Status>9</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(8);
                    }
                }.start();
            } else if (str.contains("<Status>6</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (str.contains("<Status>15</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(9);
                    }
                }.start();
            } else if (str.contains("<Status>4</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(10);
                    }
                }.start();
            } else if (str.contains("<Status>5</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(11);
                    }
                }.start();
            } else if (str.contains("<Status>11</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(12);
                    }
                }.start();
            }
        }
        socket.close();
    }

    /**
     * cmd 3024 returns Function.Value, where 1 means a card is present and leads to startRec with
     * the same action. Action 1 is the video entry chain. Action 2 covers the record button, the
     * mode switch and the restart after settings or files. Only action 1 starts live view when
     * there is no card, and a request error is reported with the same no-card toast.
     */
    private void checkSDAndStartRec(final int action) {
        String address = "http://192.168.1.254:80/?custom=1&cmd=3024";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, address, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    if (jsonObject1.getInt("Value") == 1) {    //SD卡存在
                        startRec(action);
                    } else {
                        if (action == 1) {  //当进入录像模式状态时，才能调用播放程序播放视频，拍照模式状态下不播放视频
                            whichDvrPlayer();
                        }
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Playback stops while the screen is hidden. onResume plays again if a data source was set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                mVideoView.stop();
            }
        }
    }

    /**
     * The field is nulled so onResume's null check creates a new Timer, since a cancelled Timer
     * cannot be scheduled again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Releases the player and cancels all four timers, then stops both status listeners. The UDP
     * field is nulled. The TCP socket is only shut down for input, which makes the reader's
     * readLine return null; the reader then leaves its loop and closes the socket itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.release();
        }
        if (loadTimer != null) {
            loadTimer.cancel();
        }

        if (recTimer != null) {
            recTimer.cancel();
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (modeTimer != null) {
            modeTimer.cancel();
        }

        if (udpSocket != null) {
            udpSocket.stopUDPSocket();
            udpSocket = null;
        }
        if (statusSocket != null) {
            try {
                statusSocket.shutdownInput();   // the reader sees the end of stream and closes it
            } catch (IOException e) {
            }
        }
    }

    /**
     * Handles only the first back key-down and consumes it; repeats from a long press go to super.
     * In photo mode (recState 0) the recorder first gets cmd 3001 par=1, the command
     * switchVideoMode sends before setting recState to 1, and the screen closes only on Status 0.
     * Otherwise the timers are cancelled and the screen closes at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (recState == 0) {
                showProgress(getString(R.string.backToHomeNow));
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                            if (jsonObject1.getInt("Status") == 0) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                // onDestroy cancels these timers again, and cancelling an already
                                // cancelled Timer has no effect.
                                if (loadTimer != null) {
                                    loadTimer.cancel();
                                }

                                if (recTimer != null) {
                                    recTimer.cancel();
                                }

                                if (refreshTimer != null) {
                                    refreshTimer.cancel();
                                }

                                if (modeTimer != null) {
                                    modeTimer.cancel();
                                }
                                finish();
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                // Unlike backToHome, this request keeps Volley's default retry policy.
                VLCApplication.queue.add(stringRequest);
            } else {
                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                if (recTimer != null) {
                    recTimer.cancel();
                }
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                if (modeTimer != null) {
                    modeTimer.cancel();
                }
                finish();       //退出视频选项
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * cmd 2001 par=1 starts recording. On Status 0, automatic_rec is stored as 1 and the action
     * picks the UI path. Action 1 reads the elapsed time and starts live view. Action 2 re-enables
     * the buttons and starts the clock at 00:00. Any other action value changes nothing after the
     * reply.
     */
    private void startRec(final int action) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=2001&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    if (jsonObject1.getInt("Status") == 0) {
                        PreferenceUtil.commitInt("automatic_rec",1);
                        switch (action) {   //区分是从主界面还是设置界面过来的操作
                            case 1:
                                startRecTap1();
                                break;
                            case 2:
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                startRecTap2();
                                break;
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Starts the clock from 00:00 and swaps the buttons only when the UI is not already recording.
     * A button reply and a status 9 push (message 8) for the same start are therefore applied
     * once.
     */
    private void startRecTap2() {
        if (!recBtnState) {
            countRecTime(0, 0);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.VISIBLE);
            recBtnState = true;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    /**
     * Entry-path start. The clock starts only when the elapsed-time reply arrives in
     * getFinishRecTime, not here; it runs even when the recorder's start push came first, so the
     * live view always starts.
     */
    private void startRecTap1() {
        getFinishRecTime();
        if (!recBtnState) {
            video_start.setVisibility(View.VISIBLE);
            video_stop.setVisibility(View.GONE);
            recBtnState = true;
        }
    }

    /*从主界面过来的操作，需要获取录像的状态再通过接口获取录像时间的接口处理相应录像时间*/
    private void getFinishRecTime() {
        // cmd 2016 returns the elapsed recording time in whole seconds as Function.Value.
        String address = "http://192.168.1.254/?custom=1&cmd=2016";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, address, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    // Example: Value 130 gives min 2 and second 10, so the clock resumes at 02:10.
                    // This local second shadows the field, which countRecTime then sets.
                    int second = jsonObject1.getInt("Value");
                    int min = second / 60;
                    second = second % 60;
                    countRecTime(min, second);
                    // The player starts once the elapsed time is read, or its read fails. On the
                    // entry path this is where live view begins once recording is running.
                    whichDvrPlayer();
                } catch (JSONException e) {
                    e.printStackTrace();
                    whichDvrPlayer();   // no elapsed time: live view starts without the clock
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("state", "获取录像状态失败");
                whichDvrPlayer();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);

    }

    /**
     * Segment length in minutes for message 3 ticks. 0 means unsegmented, and countRecTime then
     * uses message 2 instead.
     */
    private int subsection;
    /**
     * Restarts the clock from the given minute and second after cancelling any running recTimer.
     * The stored subsection index maps to minutes as "0"→0, "1"→1, "2"→3 and "3"→5. A missing
     * value defaults to "3", which gives 5, and any other text keeps the initial 3.
     */
    private void countRecTime(int minute, int second) {
        if (recTimer != null) {
            recTimer.cancel();
        }
        subsection = 3;
        switch (PreferenceUtil.getString("subsection", "3")) {
            case "0":
                subsection = 0;
                break;
            case "1":
                subsection = 1;
                break;
            case "2":
                subsection = 3;
                break;
            case "3":
                subsection = 5;
                break;
        }

        if (subsection == 0) {          //录像没有分段时间的处理
            this.minute = minute;
            this.second = second;
            // Each call makes a new Timer and overwrites recTimer, after cancelling the previous
            // one, so two clocks never both advance the count.
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(2);
                }
            }, 1000, 1000);
        } else {                            //录像有设置的分段时间操作
            // Both branches seed the same fields and differ only in the message code. The first
            // tick comes 1 s after this call.
            this.minute = minute;
            this.second = second;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(3);
                }
            }, 1000, 1000);
        }
    }

    /**
     * Creates a new formatter on each call, using the default locale. The result feeds the date
     * label and the cmd 3005 value.
     */
    private String getPhoneDate() {
        SimpleDateFormat YMDDate = new SimpleDateFormat("yyyy-MM-dd");
        return YMDDate.format(new Date(System.currentTimeMillis()));
    }

    /**
     * HH is the 24-hour clock, so 1 pm formats as 13. The result feeds the time label and the cmd
     * 3006 value.
     */
    private String getPhoneTime() {
        SimpleDateFormat HMSDate = new SimpleDateFormat("HH:mm:ss");
        return HMSDate.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Button version of the back-key flow in onKeyDown, except that this request carries the 500
     * s, no-retry policy.
     */
    public void backToHome(View view) {
        if (recState == 0) {
            showProgress(getString(R.string.backToHomeNow));
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                    try {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                        if (jsonObject1.getInt("Status") == 0) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            if (loadTimer != null) {
                                loadTimer.cancel();
                            }

                            if (recTimer != null) {
                                recTimer.cancel();
                            }

                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                            }

                            if (modeTimer != null) {
                                modeTimer.cancel();
                            }
                            finish();
                        } else {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                        }
                    });
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VLCApplication.queue.add(stringRequest);
        } else {
            if (loadTimer != null) {
                loadTimer.cancel();
            }
            if (recTimer != null) {
                recTimer.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            finish();       //退出视频选项
        }

    }

    /**
     * Builds and shows a new indeterminate spinner that the user can cancel, dimming the screen by
     * half, and points kProgressHUD at it.
     */
    private void showProgress(String lab) {
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(lab)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /*语音开关*/
    public void setVoice(View view) {
        // Voice can change only while the UI is not recording. The stored audio value, which
        // defaults to "on", chooses the command: "off" sends cmd 2007 par=1 and anything else
        // sends par=0. The buttons and the preference change only on Status 0.
        if (recBtnState) {
            Toast.makeText(RecVideoPlayer.this, R.string.stopRecTip, Toast.LENGTH_SHORT).show();
        } else {
            if (PreferenceUtil.getString("audio", "on").equals("off")) {
                showProgress(getString(R.string.vioceNowOpen));
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254:80/?custom=1&cmd=2007&par=1", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                            if (jsonObject1.getInt("Status") == 0) {
                                open_voice.setVisibility(View.VISIBLE);
                                close_voice.setVisibility(View.GONE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                PreferenceUtil.commitString("audio", "on");
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            } else {
                showProgress(getString(R.string.vioceNowClose));
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254:80/?custom=1&cmd=2007&par=0", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                            if (jsonObject1.getInt("Status") == 0) {
                                open_voice.setVisibility(View.GONE);
                                close_voice.setVisibility(View.VISIBLE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                PreferenceUtil.commitString("audio", "off");
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            }
        }
    }

    /**
     * Runs on every return to the screen: it clears the cache, sets the voice buttons from the
     * stored audio value and does the backstage_rec resync. It also starts the status listeners
     * once and restarts recording after settings or files. Live view resumes only when the player
     * already has a source.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The progress listener is empty, so the cache clear runs without reporting back to this
        // screen.
        ClearCacheHelper.clearAllCache(this, new ClearCacheHelper.isFinishedListener() {
            @Override
            public void onFinishProgress(int currentProgress) {

            }
        });

        // Photo entry keeps both voice buttons hidden, as init left them.
        if (recOrPhoto.equals("video") && PreferenceUtil.getString("audio", "on").equals("on")) {
            open_voice.setVisibility(View.VISIBLE);
            close_voice.setVisibility(View.GONE);
        } else if (recOrPhoto.equals("video")) {
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.VISIBLE);
        }

        // Stored as true on every resume; nothing in this class clears it.
        PreferenceUtil.commitBoolean("isRecVideoPlayer", true);
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 5000, 5000);
        }

        // The lock icon is hidden on every resume until a later status 14 push shows it again.
        lockRec.setVisibility(View.GONE);

        // When backstage_rec is 1 in video mode, the old clock stops and the elapsed time is read
        // again. That reply also calls whichDvrPlayer, which flag keeps from resetting the source.
        // The flag returns to 0 whenever it was 1, in either mode.
        if (PreferenceUtil.getInt("backstage_rec", 0)==1) {
            if (recOrPhoto.equals("video")) {
                if (recState!=0){
                    if (recTimer != null) {
                        recTimer.cancel();
                    }
                    getFinishRecTime();
                    video_start.setVisibility(View.VISIBLE);
                    video_stop.setVisibility(View.GONE);
                    recBtnState = true;
                }
            }
            PreferenceUtil.commitInt("backstage_rec", 0);
        }

        if (recOrPhoto.equals("video")) {
            try {
                // Only one UDP listener and one status connection exist per activity. They are
                // stopped in onDestroy.
                if (udpSocket == null) {
                    connectSocket();            //随进入程序连接监听行车记录仪的状态
                    // connectSocket runs first, so the TCP reader thread starts before the UDP
                    // listener is registered. A non-null udpSocket is what stops a later resume
                    // from starting either one again.
                    udpSocket = new UDPSocket(this);
                    udpSocket.addOnMessageReceiveListener(new OnMessageReceiveListener() {
                        @Override
                        public void onMessageReceived(String message) {
                            handleUdpMessage(message);
                        }
                    });
                    udpSocket.startUDPSocket();
                }
            } catch (IOException e) {

            }

            // oneCome stays 1 once a settings or files route has set it. Every later resume with
            // recording off therefore shows a HUD, sends cmd 3001 par=1 and starts recording with
            // action 2.
            if (oneCome == 1) {  //说明做了进入设置操作
                if (!recBtnState) {
                    showProgress(getString(R.string.recNowOpen));
                    toVideoModeAndStartRec();
                }
            }
        }

        if (mVideoView != null) {
            if (mVideoView.getDataSource() != null) {
                if (!mVideoView.isPlaying()) {
                    mVideoView.play();
                }
            }
        }
    }

    /*把 UDP 收到的状态码转发给 timerHandler*/
    private void handleUdpMessage(String message) {
        // Applies the same tag table and order as the TCP reader to one whole UDP message: 14→6,
        // 10→7, 9→8, 6→7, 15→9, 4→10, 5→11, 11→12. A message holding several tags triggers only
        // the first one in this order.
        if (message.contains("<Status>14</Status>")) {
            new Thread() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(6);
                }
            }.start();
        } else if (message.contains("<Status>10</Status>")) {
            new Thread() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(7);
                }
            }.start();
        } else if (message.contains("<Status>9</Status>")) {
            new Thread() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(8);
                }
            }.start();
        } else if (message.contains("<Status>6</Status>")) {
            new Thread() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(7);
                }
            }.start();
        } else if (message.contains("<Status>15</Status>")) {
            new Thread() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(9);
                }
            }.start();
        } else if (message.contains("<Status>4</Status>")) {
            new Thread() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(10);
                }
            }.start();
        } else if (message.contains("<Status>5</Status>")) {
            new Thread() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(11);
                }
            }.start();
        } else if (message.contains("<Status>11</Status>")) {
            new Thread() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(12);
                }
            }.start();
        }
    }

    /**
     * Used after returning from settings or files. It sends cmd 3001 par=1, and on Status 0 sets
     * recState to 1 and starts recording through the card check with action 2.
     */
    private void toVideoModeAndStartRec() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    if (jsonObject1.getInt("Status") == 0) {
                        // recState is set before the card check, so later taps, back presses and
                        // settings visits treat the recorder as switched even if starting
                        // recording then fails.
                        recState = 1;
                        checkSDAndStartRec(2);
                    } else {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Sends the current switchCameraOrder as par to cmd 3028 and advances it only on Status 0,
     * cycling 0, 1, 2, 3 and back to 0. A failure keeps the same value for the next tap. Example:
     * after order 3 succeeds it becomes 4, which wraps to 0.
     */
    public void switchCamera(View view) {
        String address = "http://192.168.1.254/?custom=1&cmd=3028&par=" + switchCameraOrder;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, address, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        switch (switchCameraOrder) {
                            case 0:
                                Toast.makeText(RecVideoPlayer.this, R.string.frontCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(RecVideoPlayer.this, R.string.afterCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        switchCameraOrder++;
                        if (switchCameraOrder>3) {
                            switchCameraOrder=0;
                        }
                    } else {
                        Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Only requests the other orientation; onConfigurationChanged makes the layout change. A
     * configuration that is neither landscape nor portrait leaves the request unchanged.
     */
    public void setFullScreen(View view) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//切换为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//切换为横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Reapplies the stored language to the config, resources and metrics captured in init, then
     * lays out the new orientation before calling super. Only "english" and "german" change the
     * locale; the default "cn" and any other value leave it as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String language = PreferenceUtil.getString("language", "cn");

        if (language.equals("english")) {
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        } else if (language.equals("german")) {
            config.locale = Locale.GERMAN;
            resources.updateConfiguration(config, dm);
        }

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 隐藏状态栏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);

            // In landscape the video fills the parent in both directions while the header, footer and
            // tag view are hidden.
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            mVideoView.setLayoutParams(lp);
            fullScreen.setVisibility(View.GONE);
            exit_fullScreen.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            head.setVisibility(View.GONE);
            foot.setVisibility(View.GONE);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 退出全屏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            DisplayMetrics dm = resources.getDisplayMetrics();
            // Example: a portrait width of 1080 px gives a height of 1080 * 9 / 16 = 607 px after
            // integer division. The result is a 16:9 box centred by the four parent constraints.
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, dm.widthPixels * 9 / 16);
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoView.setLayoutParams(lp);
            fullScreen.setVisibility(View.VISIBLE);
            exit_fullScreen.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            head.setVisibility(View.VISIBLE);
            foot.setVisibility(View.VISIBLE);
        }

        super.onConfigurationChanged(newConfig);

    }

    /**
     * Converts dp to pixels with the current density and truncates the result. For example, 10 dp
     * at density 2.5 gives 25 px, and 3 dp gives 7 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
    }

    /**
     * Scales both channels by the music stream's current volume over its maximum; for example, 6
     * of 15 gives 0.4. The sound plays once at priority 1 and normal rate. soundID must be 1, 2 or
     * 3, the keys filled in init.
     */
    public void playSound(int soundID) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float volumnRatio = volumnCurrent / audioMaxVolumn;
        sp.play(Integer.parseInt(spMap.get(soundID).toString()), volumnRatio, volumnRatio, 1, 0, 1);
    }

    /**
     * Disables both buttons first, so repeated taps wait until the request chain ends. Its reply
     * handlers re-enable them when the chain ends with a status, a missing card or a request
     * error. With recState 1 the tap stops or starts recording according to recBtnState; otherwise
     * switchVideoMode switches mode first and then starts recording.
     */
    public void recBtnTap(View view) {
        video_start.setEnabled(false);
        video_stop.setEnabled(false);
        if (recState == 1) {
            if (recBtnState) {          //停止录像
                // The stop or start sound plays at the tap, before the recorder answers.
                playSound(3);
                showProgress(getString(R.string.recNowClose));
                checkSDAndStopRec(2);
            } else {                  //开始录像
                playSound(2);
                showProgress(getString(R.string.recNowOpen));
                checkSDAndStartRec(2);
            }
        } else {
            switchVideoMode();
        }

    }

    /**
     * Reached from recBtnTap and message 4. It shows its own HUD and sends cmd 3001 par=1. On
     * Status 0 it sets recState to 1, cancels any pending automatic return and starts recording
     * through the card check with action 2.
     */
    private void switchVideoMode() {
        showProgress(getString(R.string.switchVideoMode));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    if (jsonObject1.getInt("Status") == 0) {
                        recState = 1;
                        if (modeTimer != null) {
                            modeTimer.cancel();
                        }
                        checkSDAndStartRec(2);
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Uses the same card query as checkSDAndStartRec. With a card present, action 10 goes straight
     * to stopRecTap1 without a stop command, and any other action sends the stop through stopRec.
     * Callers in this class pass 2 for the button, 3 for settings and 4 for the files screen.
     */
    private void checkSDAndStopRec(final int action) {
        String address = "http://192.168.1.254:80/?custom=1&cmd=3024";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, address, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    if (jsonObject1.getInt("Value") == 1) {    //SD卡存在
                        if (action == 10) {
                            stopRecTap1();
                        } else {
                            stopRec(action);
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * The clock is cancelled before the cmd 2001 par=0 request is sent. On Status 0, automatic_rec
     * becomes 0, the lock icon is hidden and the action chooses the follow-up. Action 1 switches
     * mode through stopRecTap1, 2 updates the buttons, 3 opens settings and 4 opens the files
     * screen.
     */
    private void stopRec(final int action) {
        if (recTimer != null) {
            recTimer.cancel();      //停止录像计时
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=2001&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    if (jsonObject1.getInt("Status") == 0) {
                        PreferenceUtil.commitInt("automatic_rec",0);
                        lockRec.setVisibility(View.GONE);
                        switch (action) {   //区分是从主界面还是设置界面过来的操作
                            case 1:
                                stopRecTap1();
                                break;
                            case 2:
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                stopRecTap2();
                                break;
                            // Actions 3 and 4 come from the settings and files dialogs, which call
                            // showProgress first, so kProgressHUD is set here.
                            case 3:
                                kProgressHUD.dismiss();
                                stopRecTap3();
                                break;
                            case 4:
                                kProgressHUD.dismiss();
                                stopRecTap4();
                                break;
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Resets the recording UI and opens RemoteActivity. It sets oneCome so the next onResume
     * restarts recording.
     */
    private void stopRecTap4() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {     //定时器销毁
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        startActivity(new Intent(RecVideoPlayer.this, RemoteActivity.class));
        oneCome = 1;
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
    }
    
    /**
     * Same as stopRecTap4 but opens RecSetting. It is also reached from enterSetting in photo mode
     * once the mode switch succeeds.
     */
    private void stopRecTap3() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {     //定时器销毁
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        startActivity(new Intent(RecVideoPlayer.this, RecSetting.class));
        oneCome = 1;
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
    }

    /**
     * Resets the recording UI at once, then sends cmd 3001 par=0, and only Status 0 sets recState
     * to 0. After that, a video entry whose stored automatic value is "on" (the default) schedules
     * the return to par=1 mode after 10 s.
     */
    private void stopRecTap1() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {     //定时器销毁
            recTimer.cancel();
        }
        video_start.setVisibility(View.GONE);
        video_stop.setVisibility(View.VISIBLE);
        recBtnState = false;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3001&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    if (jsonObject1.getInt("Status") == 0) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        // From here on, the next record tap, back press, settings or files visit
                        // sends cmd 3001 par=1 first.
                        recState = 0;
                        if (recOrPhoto.equals("video")){
                            if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                                automaticReturnVideoMode();
                            }
                        }
                    } else {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * One-shot: message 4 is posted 10 * 1000 ms later. takePhoto, enterSetting, enterFilesManager
     * and a successful switchVideoMode cancel the pending timer, and message 4 cancels it after
     * starting the switch.
     */
    private void automaticReturnVideoMode() {
        modeTimer = new Timer();
        modeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(4);
            }
        }, 10 * 1000);
    }

    /**
     * Mirror of startRecTap2: it acts only while recBtnState is true, so a stop push after a
     * button stop, or the reverse, is applied once. It leaves the HUD and the buttons' enabled
     * state to its caller.
     */
    private void stopRecTap2() {

        if (recBtnState) {
            rec_time.setVisibility(View.GONE);
            if (recTimer != null) {     //定时器销毁
                recTimer.cancel();
            }
            video_stop.setVisibility(View.VISIBLE);
            video_start.setVisibility(View.GONE);
            recBtnState = false;
        }
    }

    /**
     * Photos are allowed while the UI shows recording, and outside video mode (the photo entry).
     */
    public void photoBtnTap(View view) {
        // Example: recState 1 with recBtnState false shows the hint, while recState 0 takes a
        // photo whatever recBtnState is.
        if (recState == 1 && !recBtnState) {             //没录像状态，说明没开启录像
            Toast.makeText(RecVideoPlayer.this, R.string.start_rec_tip, Toast.LENGTH_SHORT).show();
        } else {
            playSound(1);
            // The take_photo button is swapped for the in-progress one until takePhoto's reply
            // restores it.
            take_photo.setVisibility(View.GONE);
            start_take_photo.setVisibility(View.VISIBLE);
            takePhoto();
        }

    }

    /**
     * Cancels a pending automatic mode return so it cannot switch modes during the shot, then
     * sends cmd 2017. On Status 0 the buttons and HUD are restored after 1000 ms, and failures
     * restore them at once with a toast. No new automatic return is scheduled afterwards.
     */
    private void takePhoto() {
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        showProgress(getString(R.string.takePhotoNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254/?custom=1&cmd=2017", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                    if (jsonObject1.getInt("Status") == 0) {
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();     // one-shot: its thread ends after this run
                                // The Timer thread cannot touch views, so the restore is posted to
                                // the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        take_photo.setVisibility(View.VISIBLE);
                                        start_take_photo.setVisibility(View.GONE);
                                        if (kProgressHUD != null) {
                                            kProgressHUD.dismiss();
                                        }
                                    }
                                });
                            }
                        }, 1000);
                    } else {
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                take_photo.setVisibility(View.VISIBLE);
                start_take_photo.setVisibility(View.GONE);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Builds a titled two-button dialog that a touch outside cannot dismiss. Right after this
     * returns, callers attach click listeners through the dialog field in mStringBts order,
     * confirm first.
     */
    private void showTipDialog(String m) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(m)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /*进入设置界面*/
    public void enterSetting(View view) {
        // Three routes. If recording is on, the user confirms and recording stops with action 3,
        // which opens settings. If recording is off, settings open at once. In photo mode
        // (recState 0), cmd 3001 par=1 goes first, and settings open through stopRecTap3 on Status
        // 0. Each route sets oneCome to 1.
        if (recState == 1) {
            if (recBtnState) {
                showTipDialog(getString(R.string.settingTip));
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                showProgress(getString(R.string.openSettingNow));
                                // With action 3, stopRec dismisses the HUD and opens settings
                                // through stopRecTap3 once the stop succeeds.
                                checkSDAndStopRec(3);
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        });
            } else {
                startActivity(new Intent(RecVideoPlayer.this, RecSetting.class));
                oneCome = 1;
            }
        } else {
            showProgress(getString(R.string.openSettingNow));
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                    try {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                        if (jsonObject1.getInt("Status") == 0) {
                            // recState becomes 1 before settings open. stopRecTap3 also resets the
                            // recording UI and sets oneCome.
                            recState = 1;
                            stopRecTap3();
                        } else {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                }
            });
            // This request keeps Volley's default retry policy.
            VLCApplication.queue.add(stringRequest);
        }

    }

    /*进入文件管理界面*/
    public void enterFilesManager(View view) {
        // Same three routes as enterSetting, with action 4 and stopRecTap4 opening RemoteActivity
        // instead of settings.
        if (recState == 1) {
            if (recBtnState) {
                showTipDialog(getString(R.string.filesManager));
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                showProgress(getString(R.string.filesManagerNow));
                                // Action 4 leads through stopRec to stopRecTap4 and the files
                                // screen.
                                checkSDAndStopRec(4);
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        });
            } else {
                startActivity(new Intent(RecVideoPlayer.this, RemoteActivity.class));
                oneCome = 1;
            }
        } else {
            showProgress(getString(R.string.filesManagerNow));
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                    try {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("Function");
                        if (jsonObject1.getInt("Status") == 0) {
                            recState = 1;
                            stopRecTap4();
                        } else {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                }
            });
            // Like the settings route, this mode switch keeps Volley's default retry policy.
            VLCApplication.queue.add(stringRequest);
        }

    }


}
