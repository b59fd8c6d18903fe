/*
 * Tracks the application's activities through lifecycle callbacks that it registers when built. It
 * keeps a static list in creation order and a count of started activities, which decides whether
 * the app is in the foreground. init must run once with the Application before getInstance returns
 * anything but null. handleBackground reads the top of the list. If the phone is still on the
 * saved Wi-Fi and certain screens are on top, it sends command 3036 through CCKit, disables that
 * network and finishes screens down to DVRActivity. quitApp, restartDevice and connectionAbort
 * show a non-cancelable dialog whose button finishes activities from the list.
 */
package com.alririx.xin_ke_dvr.CCkit.callback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

public class AppStatusTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppStatusTracker";

    /**
     * Set by init; getInstance returns null until init has run.
     */
    private static AppStatusTracker _instance;

    /**
     * Set true on every resume and false only when activeCount falls back to zero in
     * onActivityStopped, so a pause alone leaves it true.
     */
    private boolean isForeground = false;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; e.g. A starts (1), B
     * starts (2), A stops (1), and the app is still in the foreground.
     */
    private int activeCount;
    /**
     * Holds the start time when activeCount rises from 0, then is overwritten with the elapsed
     * foreground time in ms when it returns to 0; e.g. first start at 1000 and last stop at 6000
     * leave 5000.
     */
    private long timestamp;

    /**
     * Last activity passed to onActivityResumed; the dialog methods post their work to its UI
     * thread and do nothing while it is null.
     */
    private Activity currentActivity = null;

    /**
     * Static so handleBackground and the dialog callbacks share one list; index 0 is the oldest
     * created activity and the last index is treated as the top of the stack.
     */
    private static final ArrayList<Activity> activities = new ArrayList<Activity>();
    /**
     * The lost-connection dialog while it is shown; connectionAbort only builds a new one while
     * this is null, so repeated losses do not stack dialogs.
     */
    private CustomAlertDialog dialog = null;

    /**
     * Callbacks only arrive for activities created after this registration, so anything created
     * before init is never in the list.
     */
    private AppStatusTracker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public static void init(Application application) {
        _instance = new AppStatusTracker(application);
    }

    public static AppStatusTracker getInstance() {
        return _instance;
    }

    public boolean isForeground() {
        return isForeground;
    }
    /**
     * Throws IndexOutOfBoundsException when no activity is tracked.
     */
    public Activity getStackTopActivity() {
        return activities.get(activities.size() - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Appending on create keeps list order equal to creation order, which every top-of-stack
        // lookup in this class relies on.
        activities.add(activity);
        CCLog.i(TAG, "onActivityCreated activity:" + activity + ", size:" + activities.size());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        CCLog.i(TAG, "onActivityStarted activity:" + activity);
        // Only the step from zero starts a new foreground period; starts of further activities
        // keep the first time.
        if (activeCount == 0) {
            timestamp = System.currentTimeMillis();
        }
        activeCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CCLog.i(TAG, "onActivityResumed activity:" + activity);
        isForeground = true;
        this.currentActivity = activity;

        // Only logs resultCode from the launching intent's extras, with 0 when the key is absent.
        Bundle bundle = currentActivity.getIntent().getExtras();
        if (bundle != null) {
            CCLog.i(TAG, "##############onActivityResumed resultCode:" + bundle.getInt("resultCode", 0));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        CCLog.i(TAG, "onActivityPaused activity:" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        CCLog.i(TAG, "onActivityStopped activity:" + activity);
        // Each stop pairs with an earlier start, so the count reaches zero only when no activity
        // is started any more.
        activeCount--;
        if (activeCount == 0) {
            CCLog.i(TAG, "Running in background");
            isForeground = false;
            timestamp = System.currentTimeMillis() - timestamp;
        }
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        CCLog.i(TAG, "onActivitySaveInstanceState activity:" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        CCLog.i(TAG, "onActivityDestroyed activity:" + activity);
        activities.remove(activity);
    }

    /**
     * Returns without effect unless an activity is tracked, Wi-Fi is enabled and is the active
     * network, and the connected SSID equals the saved one. Only then are the saved SSID and the
     * top screen checked before command 3036 is sent.
     */
    public void handleBackground() {

        CCLog.i(TAG, "handleBackground");

        if (activities.size() <= 0) {
            return;
        }
        // Final because the response listener below finishes this activity after the request
        // completes.
        final Activity act = activities.get(activities.size() - 1);

        WifiManager wifiManager = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return;
        }

        ConnectivityManager connManager = (ConnectivityManager) act.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Wi-Fi being switched on is not enough; the active connection itself must be of type
        // Wi-Fi.
        if (networkInfo == null || !(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            return;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }

        String ssid = act.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("ssid", "");
        String current_ssid = wifiInfo.getSSID();
        // Only acts while still joined to the network whose SSID was saved (bare) in myPref; any other
        // network, or an unreadable SSID, leaves everything as is.
        if (current_ssid == null || !current_ssid.equals("\"" + ssid + "\"")) {
            return;
        }

        CCLog.d(TAG, "1Current:" + act.getLocalClassName());
        // A saved SSID containing "SGM" or "DEC" skips the whole shutdown sequence.
        if (!ssid.contains("SGM") && !ssid.contains("DEC")) {
            // Matching uses contains on getLocalClassName, so any class name that includes one of
            // these strings also matches.
            if (act.getLocalClassName().contains("EditDeviceActivity")
                    || act.getLocalClassName().contains("ModifyPasswordActivity")
                    || act.getLocalClassName().contains("VideoSettingActivity")
                    || act.getLocalClassName().contains("DeviceInfoActivity")
                    || act.getLocalClassName().contains("UpgradeActivity")
                    || act.getLocalClassName().contains("RemoteActivity")
                    || act.getLocalClassName().contains("Playback4Activity")
                    || act.getLocalClassName().contains("ImageDetailActivity")) {

                // Called before the new request is built, so only requests queued earlier are
                // cancelled.
                CCKit.getInstance().cancelAll();
                Request<String> request = CCKit.getInstance().createRequest("http://192.168.1.254/?", RequestMethod.GET);
                // Timeouts in ms: up to 20 s to connect and 10 s to read.
                request.setConnectTimeout(20000).setReadTimeout(10000);
                request.setPriority(Priority.HIGHEST);
                // Sends custom=1 and cmd=3036 as query parameters; the same 3036 is passed as the
                // what id to addRequest.
                request.add("custom", "1").add("cmd", 3036);

                // All cleanup is in onFinish, so it runs after either success or failure; the
                // other three callbacks are left empty.
                CCKit.getInstance().addRequest(3036, request, new OnResponseListener<String>() {
                    @Override
                    public void onStart(int what) {

                    }

                    @Override
                    public void onSucceed(int what, Response<String> response) {

                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {

                    }

                    @Override
                    public void onFinish(int what) {

                        CCLog.d(TAG, "onFinish:3036");
                        // Runs only after the request has finished, so the command goes out while
                        // the phone is still on the device network.
                        disableDeviceWifi(act);

                        CCLog.d(TAG, "1Remove:" + act.getLocalClassName());
                        // Removed from the list before finishing, so the loop below starts from
                        // the screen beneath it.
                        activities.remove(act);
                        act.finish();

                        // Clears any open lost-connection dialog and resets the field, so a later
                        // connectionAbort can show a fresh one.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }

                        // Pops activities from the top until DVRActivity (the main screen) is on
                        // top; if none exists the whole list is finished.
                        while (activities.size() > 0) {
                            Activity activity = activities.get(activities.size() - 1);
                            CCLog.d(TAG, "2Current:" + activity.getLocalClassName());
                            if (activity.getLocalClassName().contains("DVRActivity")) {
                                break;
                            }
                            CCLog.d(TAG, "2Remove:" + activity.getLocalClassName());
                            activities.remove(activity);
                            activity.finish();
                        }

                        CCLog.d(TAG, "CCKit.getInstance().setConnect(false);");
                        // Marks CCKit disconnected only after the screens have been finished.
                        CCKit.getInstance().setConnect(false);
                    }
                });

                // Checked right after queuing, without waiting for the response; when CCKit
                // already reports no connection, the screens are unwound at once.
                if (!CCKit.getInstance().isConnect()) {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    while (activities.size() > 0) {
                        Activity activity = activities.get(activities.size() - 1);
                        CCLog.d(TAG, "has disconnected currentActivity:" + activity.getLocalClassName());
                        // Reaching DVRActivity shows the lost-connection dialog on top of it;
                        // dialog is reset above so connectionAbort builds a fresh one.
                        if (activity.getLocalClassName().contains("DVRActivity")) {
                            connectionAbort();
                            break;
                        }
                        activities.remove(activity);
                        activity.finish();
                    }

                    dialog = null;
                }
            }
        }
    }

    /**
     * Looks through the configured networks for the saved SSID, with or without quotes, and
     * disables the first match. Nothing happens when getConfiguredNetworks returns null or nothing
     * matches.
     */
    private void disableDeviceWifi(Context context) {
        String ssid = context.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("ssid", "");
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                // the saved SSID may be stored with or without surrounding quotes
                if (ssid.equals(configuration.SSID) || configuration.SSID.equals("\"" + ssid + "\"")) {
                    CCLog.i(TAG, "disableNetwork");
                    wifiManager.disableNetwork(configuration.networkId);
                    // disconnect is added only from API 24 on; on API 23 and below only
                    // disableNetwork runs.
                    if (Build.VERSION.SDK_INT > 23) {
                        wifiManager.disconnect();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows the illegal_device text in a non-cancelable dialog on the last resumed activity. Its
     * button finishes every tracked activity from the oldest upward, leaving the list empty. Does
     * nothing if no activity has resumed yet.
     */
    public void quitApp() {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   CustomAlertDialog dialog = new CustomAlertDialog(currentActivity, currentActivity.getString(R.string.illegal_device));
                                   dialog.setCancelable(false);
                                   dialog.setOnDialogSingleButtonClickListener(new CustomAlertDialog.OnDialogSingleButtonClickLister() {
                                       @Override
                                       public void single_Click(DialogInterface dialog) {
                                           // Each pass removes index 0 before finishing it, so the
                                           // loop ends with the list empty and the later
                                           // onActivityDestroyed removal finds nothing.
                                           while (AppStatusTracker.activities.size() > 0) {
                                               Activity activity = AppStatusTracker.activities.get(0);
                                               AppStatusTracker.activities.remove(activity);
                                               activity.finish();
                                           }
                                       }
                                   });
                                   dialog.show();
                               }
                           });
        }
    }

    /**
     * Same dialog pattern, but finishing from the bottom stops at the first activity whose name
     * contains DVRActivity (the main screen).
     */
    public void restartDevice() {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   CustomAlertDialog dialog = new CustomAlertDialog(currentActivity, currentActivity.getString(R.string.restart_device));
                                   dialog.setCancelable(false);
                                   dialog.setOnDialogSingleButtonClickListener(new CustomAlertDialog.OnDialogSingleButtonClickLister() {
                                       @Override
                                       public void single_Click(DialogInterface dialog) {

                                           // Walks upward from index 0, so any activities created
                                           // after the first DVRActivity are left running.
                                           while (AppStatusTracker.activities.size() > 0) {
                                               Activity a = AppStatusTracker.activities.get(0);
                                               if (a.getLocalClassName().contains("DVRActivity")) {
                                                   break;
                                               }
                                               AppStatusTracker.activities.remove(a);
                                               a.finish();
                                           }
                                       }
                                   });
                                   dialog.show();
                               }
            });
        }
    }

    /**
     * Shows the lost_connection dialog unless the top tracked activity is an UpgradeActivity.
     * Throws IndexOutOfBoundsException when no activity is tracked.
     */
    public void connectionAbort() {
        final Activity currentActivity = activities.get(activities.size() - 1);
        CCLog.d("currentActivity:" + currentActivity.getLocalClassName());
        // While an UpgradeActivity is on top, no dialog is shown and nothing is finished.
        if (currentActivity.getLocalClassName().contains("UpgradeActivity")) {
            return;
        }
        // this.currentActivity only provides the UI thread; the local currentActivity, taken from
        // the list top, hosts the dialog.
        if (this.currentActivity != null) {
            this.currentActivity.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       // A second call while a dialog is open only logs
                                       // "connectionAbort repeat".
                                       if (dialog == null) {
                                           // On the top of the stack, not on the last resumed
                                           // screen, which handleBackground may have finished.
                                           dialog = new CustomAlertDialog(currentActivity, currentActivity.getString(R.string.lost_connection));
                                           dialog.setCancelable(false);
                                           dialog.setOnDialogSingleButtonClickListener(new CustomAlertDialog.OnDialogSingleButtonClickLister() {
                                               @Override
                                               public void single_Click(DialogInterface dialog) {

                                                   // The button finishes screens from the top down to
                                                   // DVRActivity, then resets the field so the next
                                                   // loss can show a dialog again.
                                                   while (activities.size() > 0) {
                                                       Activity a = activities.get(activities.size() - 1);
                                                       CCLog.d("currentActivity:=====" + a.getLocalClassName());
                                                       if (a.getLocalClassName().contains("DVRActivity")) {
                                                           break;
                                                       }
                                                       activities.remove(a);
                                                       a.finish();
                                                   }
                                                   // The listener parameter named dialog shadows the
                                                   // field, hence the qualified AppStatusTracker.this.
                                                   AppStatusTracker.this.dialog = null;
                                               }
                                           });
                                           dialog.show();
                                       } else {
                                           CCLog.e("connectionAbort repeat");
                                       }
                                   }
                               });
        }
    }
}
