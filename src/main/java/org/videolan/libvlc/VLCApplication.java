/*
 * Application subclass that sets up process-wide state at startup and tracks foreground and
 * background transitions. onCreate initialises preferences, the shared media lists, WifiManager,
 * the image loader, a Volley RequestQueue and the UI locale, then publishes itself as the static
 * instance behind getAppContext. A lifecycle callback counts started activities; when the count
 * drops to zero it schedules a timer that, after 10 seconds, sends two chained HTTP GET requests
 * to the device and marks background recording in preferences, and a return to the foreground
 * before then cancels that timer. Static helpers classify the current Wi-Fi SSID into device
 * families.
 */
package org.videolan.libvlc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.dvr.DVRActivity;
import com.alririx.xin_ke_dvr.common.utils.DeviceUtil;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VLCApplication extends Application {

    /**
     * Application context.
     */
    private static VLCApplication instance;

    public final static String TAG = "VLC/VLCApplication";

    public static boolean noOneFile = true;

    /**
     * Cleared by getWifiFamily when the SSID matches a known family; nothing here sets it back to
     * true.
     */
    public static boolean isShowAlert = true;

    /**
     * Written only by getWifiFamily on a match, so it stays 0 until a matching network is seen.
     */
    public static int networkId;

    public static  String VIDEO_URL;
    /**
     * These lists are static and are replaced with new empty lists each time onCreate runs.
     */
    public static ArrayList<Object> dvrVideoList;
    public static ArrayList<Object> dvrPhotoList;
    public static ArrayList<Object> lockVideoList;
    /**
     * Holds the most recently created, started or resumed activity, or its parent when that
     * activity is embedded in one.
     */
    private Activity NewContext;
    /**
     * Number of activities between onStart and onStop; a change from 0 to 1 means foreground and
     * from 1 to 0 means background.
     */
    public int count=0;
    /**
     * Kept so a return to the foreground can cancel the pending background timer from
     * automaticStartRec.
     */
    private Timer modeTimer;
    private Timer connectTimer;
    private CustomAlertDialog dialog;
    public static WifiManager wifiManager;

    public static RequestQueue queue;

    @Override
    public void onCreate() {
        super.onCreate();
        CCKit.init(this, "IPCAM", "PHOTO", "MOVIE");//ipcam下的相机

        // Runs before any other PreferenceUtil call in this class, including the reads made later
        // in the lifecycle callbacks.
        PreferenceUtil.init(this);
        // Reset to true on every process start, so the foreground check in onActivityStarted
        // cannot launch DVRActivity until false is written again.
        PreferenceUtil.commitBoolean("isRecVideoPlayer", true);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                if (activity.getParent() != null) {
                    NewContext = activity.getParent();
                } else {
                    NewContext = activity;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The first activity to start after all were stopped means the app has come back
                // to the foreground.
                if (count == 0) {
                    // If fewer than 10 seconds passed since going to background, this stops the
                    // timer before its task runs, so neither request is sent and backstage_rec is
                    // not written.
                    if (modeTimer != null)
                        modeTimer.cancel();

                    // Relaunches DVRActivity only when the background timer has run (backstage_rec
                    // is 1) and isRecVideoPlayer has been set to false.
                    if (PreferenceUtil.getInt("backstage_rec",0) == 1 && !PreferenceUtil.getBoolean("isRecVideoPlayer",true)){
                        Intent intent = new Intent(getAppContext(),DVRActivity.class);
                        // Required because startActivity is called on the application context, not
                        // on an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    Log.v("vergo", "**********切到前台**********");
                }
                // Incremented after the zero check, so that check sees the count from before this
                // activity started.
                count++;
                if (activity.getParent() != null) {
                    NewContext = activity.getParent();
                } else {
                    NewContext = activity;
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity.getParent() != null) {
                    NewContext = activity.getParent();
                } else {
                    NewContext = activity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                count--;
                // The last started activity has stopped, meaning the app has gone to the
                // background.
                if (count == 0) {
                    if (connectTimer != null)
                        connectTimer.cancel();

                    automaticStartRec();

                    Log.v("vergo", "**********切到后台**********");
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        dvrVideoList = new ArrayList<Object>();
        dvrPhotoList = new ArrayList<Object>();
        lockVideoList = new ArrayList<Object>();

        wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);


        // RGB_565 decodes images at 2 bytes per pixel instead of 4, halving bitmap memory at the
        // cost of alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophotos)           //设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.photo_error)
                //设置图片加载/解码过程中错误时候显示的图片
                .showImageForEmptyUri(R.drawable.photo_error)
                //设置图片Uri为空或是错误的时候显示的图片
                .cacheOnDisc(true)                                           //设置下载的图片是否缓存在SD卡中
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)                                        //设置下载的图片是否缓存在内存中
                .imageScaleType(ImageScaleType.EXACTLY)
                 .bitmapConfig(Bitmap.Config.RGB_565)                       //设置图片的解码类型
                .displayer(new FadeInBitmapDisplayer(300))                     //图片加载好后渐入的动画时间
                .build();                                           //构建完成

        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(5)
                .build();


        //完成配置
        ImageLoader.getInstance().init(config);

        // Static queue shared by the device requests below; each response listener runs on the
        // main thread.
        queue = Volley.newRequestQueue(this);

        Resources resources = this.getResources();// 获得res资源对象
        Configuration config2 = resources.getConfiguration();// 获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。

        // The app's own language setting applies first, with Chinese as the default when unset.
        // "german" selects German; any other value selects English.
        String getLanguage = PreferenceUtil.getString("language","chinese");
        if (getLanguage.equals("chinese")){
            config2.locale = Locale.SIMPLIFIED_CHINESE; // 简体中文
            resources.updateConfiguration(config2, dm);

        }else if (getLanguage.equals("german")){
            config2.locale = Locale.GERMAN; // 德文
            resources.updateConfiguration(config2, dm);

        }else{
            config2.locale = Locale.ENGLISH; // 英文
            resources.updateConfiguration(config2, dm);


        }
        // A non-empty set_locale from the default shared preferences overrides the choice above
        // and also changes Locale.getDefault for the whole process.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = pref.getString("set_locale", "");
        if (lang != null && !lang.equals("")) {
            Locale locale;

            // Checked in this order, so "zh-TW" gets Traditional Chinese while any other value
            // starting with "zh" gets Simplified Chinese.
            if (lang.equals("zh-TW"))
                locale = Locale.TRADITIONAL_CHINESE;
            else if (lang.startsWith("zh"))
                locale = Locale.CHINA;
            else if (lang.equals("pt-BR"))
                locale = new Locale("pt", "BR");
            else if (lang.equals("bn-IN") || lang.startsWith("bn"))
                locale = new Locale("bn", "IN");
            else {
                // Keeps only the language part, e.g. "de-AT" becomes "de"; a value without a
                // hyphen is used as is.
                if (lang.contains("-"))
                    lang = lang.substring(0, lang.indexOf('-'));
                locale = new Locale(lang);
            }

            Locale.setDefault(locale);
            Configuration config3 = new Configuration();
            config3.locale = locale;
            getBaseContext().getResources().updateConfiguration(config3,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        // Assigned last, so getAppContext returns null and getAppResources returns null until
        // onCreate has finished.
        instance = this;
    }

    /**
     * @return the main context of the Application
     */
    public static Context getAppContext() {
        return instance;
    }

    public static Resources getAppResources() {
        if (instance == null)
            return null;
        return instance.getResources();
    }

    /**
     * Second step of the background sequence: the XML reply is converted to JSON, and only
     * Function.Status equal to 0 stores automatic_rec as 1. A missing field is caught as
     * JSONException and printed, and the error listener does nothing, so a failed request leaves
     * preferences unchanged.
     */
    private void startRec(){
        StringRequest customRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String str)  {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(str.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0){
                                PreferenceUtil.commitInt("automatic_rec",1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        queue.add(customRequest);
    }
    /**
     * First step of the background sequence: sends its GET and calls startRec only when the
     * reply's Function.Status is 0, so the second request never goes out after a failure.
     */
    private void automaticSwitchVideoModeAndStartRec(){
        StringRequest customRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String str)  {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(str.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0){
                                startRec();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        queue.add(customRequest);
    }


    /**
     * Creates a fresh one-shot Timer each time the app goes to the background, since a cancelled
     * Timer cannot be reused; its task runs 10000 ms later on the timer thread.
     */
    private void automaticStartRec(){

        modeTimer = new Timer();
        modeTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {

                automaticSwitchVideoModeAndStartRec();
                // Cancelling from inside its own task lets this run finish and then ends the timer
                // thread.
                if (modeTimer != null)
                    modeTimer.cancel();
                // Written as 1 right after the requests are queued, before either reply arrives,
                // so it is set even when they later fail.
                PreferenceUtil.commitInt("backstage_rec",1);
            }
        }, 10000);

    }


    // 根据Wifi名称判断设备类型
    public static int getWifiFamily(){
        // The first group is tested before the second, so an SSID containing substrings from both
        // returns 1. On either match it also clears isShowAlert and records the current network
        // id; otherwise it returns 0 and leaves both untouched.
        String wifiSSID = DeviceUtil.INSTANCE.getWIFISSID(getAppContext());
        if (wifiSSID.contains("ACV_DVR")||wifiSSID.contains("DAZA DVR") || wifiSSID.contains("Z900_")){
            isShowAlert = false;
            networkId = DeviceUtil.INSTANCE.getNetworkId(getAppContext());
            return 1;
        }else if (wifiSSID.contains("TYT_DVR") || wifiSSID.contains("CAR_DVR") || wifiSSID.contains("GAC_DVR") || wifiSSID.contains("GHAC_DVR") || wifiSSID.contains("BYD_DVR")){
            isShowAlert = false;
            networkId = DeviceUtil.INSTANCE.getNetworkId(getAppContext());

            return 2;
        }else{
            return 0;
        }

    }

    /*
    *  判断是否是天翼TYT
    */
   public static boolean isFamilyTwoWifi(){
        // Returns true for exactly the SSIDs that getWifiFamily reports as 2, but without changing
        // isShowAlert or networkId.
        String wifiSSID = DeviceUtil.INSTANCE.getWIFISSID(getAppContext());
        // Matches the same substrings as family 2 in getWifiFamily().
        return wifiSSID.contains("TYT_DVR") || wifiSSID.contains("GAC_DVR") || wifiSSID.contains("GHAC_DVR") || wifiSSID.contains("CAR_DVR") || wifiSSID.contains("BYD_DVR");
    }

    /**
     * Reads the current SSID through the application context, so it depends on onCreate having
     * assigned instance.
     */
    public static String getWifiName(){
        return DeviceUtil.INSTANCE.getWIFISSID(getAppContext());
    }


}
