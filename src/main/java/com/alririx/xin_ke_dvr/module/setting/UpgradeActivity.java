package com.alririx.xin_ke_dvr.module.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressbarDialog;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.ccadk.dvr.DVRActivity;
import com.alririx.xin_ke_dvr.common.constant.Constant;
import com.alririx.xin_ke_dvr.common.utils.ConnectionReceiver;
import com.alririx.xin_ke_dvr.common.utils.DeviceUtil;
import com.alririx.xin_ke_dvr.common.utils.OTAItem;
import com.alririx.xin_ke_dvr.common.utils.OTAUtil;
import com.alririx.xin_ke_dvr.common.utils.UpdateInfo;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lidroid.xutils.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * Registers itself as the ConnectionReceiver callback, so every connectivity or Wi-Fi state
 * broadcast arrives in networkChangeReceiver while a receiver is registered.
 */
public class UpgradeActivity extends BaseActivity implements View.OnClickListener, ConnectionReceiver.NetworkChangeCallback {
    private CustomAlertDialog dialog;
    private CustomProgressDialog progressDialog;
    private CustomProgressbarDialog progressbarDialog;

    /**
     * Set true only in the status 1 branch of networkChangeReceiver; the 10-second timeouts read
     * it to decide whether to report that no network appeared.
     */
    private boolean networkAvailable = false;
    private boolean needUpgrade = false;
    /**
     * State of the update flow: -1 idle, 1 waiting for internet, 0 returning to the device without
     * upgrading, 2 rejoining the device after a download, 3 downloading, 4 uploading, 5 device
     * upgrading, 6 device accepted the command, 7 device rejected it.
     */
    private int status = -1;
    private ConnectionReceiver receiver;

    /**
     * Created lazily on the main thread before the first delayed post, so its messages are handled
     * on the main looper; the download and upload threads post through it without checking for
     * null.
     */
    private MyHandler myHandler;
    /**
     * The three format strings below are loaded from resources by updateProgress the first time
     * each label is needed, then reused.
     */
    private String downloadString = null;
    private String uploadString = null;
    private String upgradeString = null;
    /**
     * Percentage shared by the download loop, the upload body writer and progressRunnable; each of
     * them overwrites it, so only one phase should be running at a time.
     */
    private int progress = 0;
    private TextView tv_ver;
    /**
     * Full version string from command 3012; upgradeConfirm compares it case-insensitively with
     * the offered version.
     */
    private String currentVersion;
    private KProgressHUD kProgressHUD;
    /**
     * Makes upgradeConfirm act on at most one update reply; it is cleared just before each
     * update-list query.
     */
    private boolean fwResponse = false;
    /**
     * Device SSID stored under "ssid" in "myPref", or empty if none was saved; compared both bare
     * and wrapped in double quotes.
     */
    private String devWifi;
    private boolean isFirst = true;
    /**
     * -1 means the status 6 step size has not yet been chosen; progressRunnable sets it once to a
     * fifth of the remaining percent.
     */
    private int offset = -1;
    /**
     * Number of one-second steps progressRunnable shows in status 6 before it declares success.
     */
    private int leftTime = 5;

    @Override
    protected int setViewId() {
        return R.layout.cc_activity_upgrade;
    }

    @Override
    protected void findView() {
        // Only layout_upgrade is wired here; its click opens the confirmation in onClick.
        tv_ver = findViewById(R.id.tv_ver);
        findViewById(R.id.layout_upgrade).setOnClickListener(this);
    }

    @Override
    protected void init() {

        // Download, upload and cleanup all use BIN_DIR plus the same file name, so this assignment
        // must happen before any of them run.
        Constant.BIN_DIR = Environment.getExternalStorageDirectory().getPath() + "/DVRbin/";
        // getVer chains into delBin once the version reply is handled.
        getVer();
        SharedPreferences sharedPreferences = getSharedPreferences("myPref",
                Context.MODE_PRIVATE);
        devWifi = sharedPreferences.getString("ssid", "");
        Log.i("UpgradeActivity", "devWifi=" + devWifi);
    }

    private void getVer() {

        //获取当前版本
        StringRequest currentVerReq = new StringRequest(com.android.volley.Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3012",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The device answers in XML; after conversion, Function.Status 0 means
                        // Function.String holds the version text.
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject function = jsonObject.getJSONObject("Function");
                            int status = function.getInt("Status");
                            if (status == 0) {
                                tv_ver.setText(function.getString("String"));
                                // The same string is shown and stored; getOTAUrl later reads its
                                // last three characters back from tv_ver.
                                currentVersion = function.getString("String");
                            } else {
                                Toast.makeText(UpgradeActivity.this, R.string.nobanben, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sent after any successful HTTP reply, whether or not Status was 0, but
                        // not after a network error.
                        delBin();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(UpgradeActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
            }
        });
        // Uses the application-wide Volley queue, so the listener runs on the main thread and may
        // touch views directly.
        VLCApplication.queue.add(currentVerReq);

    }

    /**
     * Sends command 8004 to the device without waiting for it; neither the reply nor an error
     * changes any field or the UI.
     */
    private void delBin() {
        StringRequest currentVerReq = new StringRequest(com.android.volley.Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=8004",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject function = jsonObject.getJSONObject("Function");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        VLCApplication.queue.add(currentVerReq);

    }

    /**
     * Builds a cancellable indeterminate spinner, keeps it in kProgressHUD and shows it at once.
     */
    private void showProgress(String str) {
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(str)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        kProgressHUD.show();

    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Public View handler; when VLCApplication.getWifiFamily() returns 0 it opens DVRActivity in a
     * new task, otherwise it simply closes this screen.
     */
    public void closeGravityInduction(View view) {
        if (VLCApplication.getWifiFamily() == 0) {
            Intent intent = new Intent(this, DVRActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // The left button does nothing; only the right button starts leaving the device Wi-Fi.
        if (view.getId() == R.id.layout_upgrade) {
            dialog = new CustomAlertDialog(this, null,
                    getString(R.string.upgrade_need_network), getString(R.string.cancel), getString(R.string.ok));
            dialog.setCancelable(false);
            dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                @Override
                public void leftClick(DialogInterface dialog) {
                }

                @Override
                public void rightClick(DialogInterface dialog) {
                    // Status 1 must be set before the receiver is registered so the next network
                    // change is read as internet becoming available.
                    status = 1;

                    //如果手机版本为安卓10及以上
                    if (Build.VERSION.SDK_INT >= 29) {

                        // From API 29 an app cannot switch Wi-Fi itself, so the system
                        // connectivity panel is opened and the flow resumes in onActivityResult
                        // with request code 6.
                        startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 6);

                    } else {
                        showProgressDialog(getString(R.string.processing));

                        // Marks the shared CCKit state as not connected to the device while the
                        // phone is off its Wi-Fi.
                        CCKit.getInstance().setConnect(false);

                        if (myHandler == null) {
                            myHandler = new MyHandler(UpgradeActivity.this);
                        }
                        // If no network change has arrived within 10 seconds, the user is told
                        // there is no network and the button sends the phone back to the device
                        // with status 0.
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!networkAvailable) {

                                    dismissProgressDialog();

                                    showDialog(getString(R.string.none_network), new CustomAlertDialog.OnDialogSingleButtonClickLister() {
                                        @Override
                                        public void single_Click(DialogInterface dialog) {
                                            needUpgrade = false;
                                            status = 0;
                                            UpgradeActivity.this.reconnectToDevice();
                                        }
                                    });
                                }
                            }
                        }, 10 * 1000);

                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // With Wi-Fi off the phone can fall back to mobile data; the resulting
                        // broadcast reaches networkChangeReceiver.
                        wifiManager.setWifiEnabled(false);//关闭wifi
                        Log.i("UpgradeActivity", "关闭WiFi");

                        // The null check keeps a single registration; the receiver is set back to
                        // null whenever it is unregistered, here, in networkChangeReceiver and in
                        // onDestroy.
                        if (receiver == null) {
                            receiver = new ConnectionReceiver();
                            receiver.setCallback(UpgradeActivity.this);
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                            registerReceiver(receiver, intentFilter);
                        }


                    }


                }


            });
            dialog.show();

        }
    }

    /**
     * Code 6 is the return from the panel opened in onClick, and code 8 the return from the one
     * opened in reconnectToDevice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6) {

            // Repeats the pre-API-29 steps from onClick except switching Wi-Fi off, which the user
            // did in the panel.
            showProgressDialog(getString(R.string.processing));
            //标记未连接设备
            CCKit.getInstance().setConnect(false);
            if (myHandler == null) {
                myHandler = new MyHandler(UpgradeActivity.this);
            }
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!networkAvailable) {
                        dismissProgressDialog();
                        showDialog(getString(R.string.none_network), new CustomAlertDialog.OnDialogSingleButtonClickLister() {
                            @Override
                            public void single_Click(DialogInterface dialog) {
                                needUpgrade = false;
                                status = 0;
                                UpgradeActivity.this.reconnectToDevice();
                            }
                        });
                    }
                }
            }, 10 * 1000);

            if (receiver == null) {
                receiver = new ConnectionReceiver();
                receiver.setCallback(UpgradeActivity.this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                registerReceiver(receiver, intentFilter);
            }
        } else if (requestCode == 8) {
            // After the reconnect panel only the receiver is needed; status is already 0 or 2, so
            // the next change event performs the device check.
            if (receiver == null) {
                receiver = new ConnectionReceiver();
                receiver.setCallback(UpgradeActivity.this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                registerReceiver(receiver, intentFilter);
            }
        }

    }

    /**
     * The callback is cleared before unregistering so no further delivery reaches this activity,
     * and receiver is nulled so it is not unregistered twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            receiver.setCallback(null);
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * One progress dialog is reused for the whole screen, with only its message replaced.
     */
    private void showProgressDialog(String message) {
        //如果对话框为null,那么创建
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        //设置文字
        progressDialog.setMessage(message);
        //显示出来
        progressDialog.show();
    }

    /**
     * Dismisses only when the dialog is showing and the activity is not finishing, so calling it
     * repeatedly is harmless.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !UpgradeActivity.this.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissProgressbar() {
        if (progressbarDialog != null && progressbarDialog.isShowing() && !UpgradeActivity.this.isFinishing()) {
            progressbarDialog.dismiss();
        }
    }

    /**
     * Called by ConnectionReceiver for each registered broadcast; the branch taken depends only on
     * status and, for status 2, on the Wi-Fi state and the SSID.
     */
    @Override
    public void networkChangeReceiver(Context context, final Intent intent) {
        Log.e("UpgradeActivity", "网络变化+++++++++++++++++networkChangeReceiver");
        // In status 1 the first change after leaving the device counts as internet access; the
        // type of network is not checked.
        if (status == 1) {
            Log.e("UpgradeActivity", "this.status == 1");

            networkAvailable = true;
            myHandler.removeCallbacks(null);
            Log.e("UpgradeActivity", "4G网络可用");

            // Unregistering stops later changes from re-entering this branch while the update list
            // is being fetched.
            if (receiver != null) {
                receiver.setCallback(null);
                unregisterReceiver(receiver);
                receiver = null;
            }
            // Waits half a second off the main thread before queuing the update-list request;
            // Volley still delivers the reply on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Cleared so upgradeConfirm will accept the reply to this query.
                    fwResponse = false;
                    getOTAUrl("http://203.0.113.10/api/index/updateFirmware");
                    Log.e("UpgradeActivity", "getOTAUrl调取接口");
                }
            }).start();

        } else if (status == 0) {
            // Status 0 means the user declined or no update applies; reconnect asks Wi-Fi to
            // rejoin the stored network.
            dismissProgressDialog();
            reconnect();

        } else {
            // Covers every status other than 0 and 1.
            Log.e("UpgradeActivity", "this.status == 1   else  else ");
            WifiManager wifiManager1 = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager1.isWifiEnabled()) { //检测WIFI是否为开启状态
                Log.e("UpgradeActivity", "wifiManager1.isWifiEnabled()");
                // Inside this test only status 2 does any work; every other status is ignored
                // while Wi-Fi is on.
                if (status != 0 && status != 4) {
                    Log.e("UpgradeActivity", "this.status != 0 && this.status != 4");

                    if (status == 2) {  //wifi启动连接设备状态
                        Log.e("UpgradeActivity", "this.status == 2");
                        // Both extras are read from the broadcast; the state decides whether the
                        // SSID is checked at all.
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        NetworkInfo.State state = networkInfo.getState();

                        if (state == NetworkInfo.State.CONNECTED) {    //当前wifi链接状态是已连接的
                            Log.e("UpgradeActivity", "state == NetworkInfo.State.CONNECTED");
                            // When the reported SSID is unknown on API 28, the SSID is looked up
                            // through the configured network that matches the current network id.
                            String ssid = DeviceUtil.INSTANCE.getWIFISSID(context);
                            // 安卓9上取不到SSID时按networkId查找
                            if ("<unknown ssid>".endsWith(ssid) && Build.VERSION.SDK_INT == 28) {
                                ssid = getSSIDByNetWorkId(this);
                            }

                            Log.e("UpgradeActivity", "ssid=" + ssid + "===this.devWifi" + devWifi + "===" + ssid.equals(devWifi));
                            // The SSID may be reported with or without surrounding double quotes,
                            // so both forms of devWifi are accepted.
                            if (ssid != null && (ssid.equals(devWifi) || ssid.equals("\"" + devWifi + "\""))) {
                                Log.e("UpgradeActivity", "wifiInfo != null");
                                //null in some condition
                                if (receiver != null) {
                                    Log.e("UpgradeActivity", "this.receiver != null");
                                    //注销广播
                                    receiver.setCallback(null);
                                    unregisterReceiver(receiver);
                                    receiver = null;
                                }

                                // Waits one second for the link to settle, then marks the device
                                // connected, enters status 4 and starts the upload.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            //睡眠等待wifi连接完毕
                                            Thread.sleep(1000);
                                            Log.e("UpgradeActivity", "睡眠一秒钟    ++++++++++++++++Thread.sleep(1000L);");
                                            //标记已连接设备
                                            CCKit.getInstance().setConnect(true);
                                            status = 4;
                                            dismissProgressDialog();
                                            //上传固件
                                            uploadFWToDevice();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            } else {
                                // Connected, but to some other network: the stored network is
                                // requested again and the next change event repeats this check.
                                Log.e("UpgradeActivity", "############################Reconnect############################");
                                reconnect();
                            }
                        }

                    }
                }

            } else {

                // Wi-Fi is still off, so the flow enters status 2 and the next change event runs
                // the device check above.
                status = 2;
                reconnect();

            }

        }
    }

    // 上传固件操作
    private void uploadFWToDevice() {
        // Message 23 with 0 opens the upload progress dialog at 0% before any bytes are sent;
        // status is already 4.
        Message message = myHandler.obtainMessage();
        message.what = 23;
        message.arg1 = 0;
        message.sendToTarget();

        // The upload runs synchronously on its own thread and reports only through messages: 24
        // once execute returns, 25 on an IOException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CCLog.i("UpgradeActivity", "准备上传固件");

                    // 传输文件路径
                    File file = new File(Constant.BIN_DIR + "FW96655A.bin");

                    // Sends the image as multipart form part "file" with its own file name, via
                    // the progress-reporting body below.
                    MultipartBody.Builder builder = new MultipartBody.Builder();

                    builder.setType(MultipartBody.FORM);

                    builder.addFormDataPart("file", file.getName(), createProgressRequestBody(
                            MediaType.parse("application/octet-stream"), file));

                    Request request = new Request.Builder()
                            .url("http://192.168.1.254")
                            .post(builder.build())
                            .build();

                    // The response is closed unread, so any completed HTTP exchange counts as a
                    // finished upload.
                    CCKit.getInstance().getOkHttpClient().newCall(request).execute().close();

                    myHandler.sendEmptyMessage(24);
                    dismissProgressDialog();
                    dismissDialog();
                    CCLog.i("UpgradeActivity", " UpgradeActivity.this.myHandler.sendEmptyMessage(24);");
                } catch (IOException e) {
                    e.printStackTrace();

                    // Message 25 leads to upgradeFailed, which also deletes the local image.
                    myHandler.sendEmptyMessage(25);

                }
            }
        }).start();
    }

    //获取固件
    private void getOTAUrl(String url) {
        // Expects JSON that Gson maps onto UpdateInfo: a code string plus a list of entries, each
        // with name, app_version and app_path.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                UpdateInfo updateInfo = new Gson().fromJson(response, UpdateInfo.class);
                if (updateInfo.code.equals("200")) {
                    for (int i = 0; i < updateInfo.data.size(); i++) {
                        // Only the entry whose name equals this fixed string is considered; the
                        // loop returns after the first such entry.
                        if (updateInfo.data.get(i).name.equals("迪迪智拍")) {

                            String newVer = updateInfo.data.get(i).app_version;
                            String oldVer = tv_ver.getText().toString();
                            // Compares the offered version with the last three characters of the
                            // version text shown; for example "ABC_102" becomes "102", so an
                            // offered "103" goes on to upgradeConfirm.
                            oldVer = oldVer.substring(oldVer.length() - 3);
                            if (newVer.equals(oldVer)) {
                                Toast.makeText(getApplicationContext(), "已经是最新的固件", Toast.LENGTH_LONG).show();

                                dismissProgressDialog();
                                needUpgrade = false;
                                status = 0;
                                reconnectToDevice();
                            } else {
                                upgradeConfirm(updateInfo.data.get(i));
                            }
                            return;
                        }
                    }
                }
                // A code other than "200", or no matching entry, is handled like a connection
                // failure and the phone goes back to the device.
                dismissProgressDialog();
                Toast.makeText(UpgradeActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                needUpgrade = false;
                status = 0;
                reconnectToDevice();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only the dialog and a toast are handled; no reconnect is
                // started from here.
                dismissProgressDialog();
                Toast.makeText(UpgradeActivity.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringRequest);
    }


    //显示最新的固件版本
    private synchronized void upgradeConfirm(UpdateInfo.DataBean update) {
        // Synchronized together with fwResponse, so at most one reply opens a dialog; a reply
        // missing its version or path is silently dropped.
        if (fwResponse || update == null || update.app_version == null || update.app_path == null) {
            return;
        }

        fwResponse = true;
        dismissProgressDialog();
        // A second check that uses the full stored version, case-insensitively, after the
        // three-character check in getOTAUrl.
        if (update.app_version.equalsIgnoreCase(currentVersion)) {
            showDialog(getString(R.string.firmware_latest_already), new CustomAlertDialog.OnDialogSingleButtonClickLister() {
                @Override
                public void single_Click(DialogInterface dialog) {
                    needUpgrade = false;
                    status = 0;
                    UpgradeActivity.this.reconnectToDevice();
                }
            });
        } else {
            // The firmware_latest string takes the offered version as its format argument.
            dialog = new CustomAlertDialog(this, null,
                    String.format(getString(R.string.firmware_latest), update.app_version), getString(R.string.cancel),
                    getString(R.string.ok));

            dialog.setCancelable(false);
            dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                @Override
                public void leftClick(DialogInterface dialog) {
                    needUpgrade = false;
                    status = 0;
                    UpgradeActivity.this.reconnectToDevice();
                }

                @Override
                public void rightClick(DialogInterface dialog) {

                    // Accepting moves to status 3, so updateProgress uses the download label and
                    // the image is written to the fixed path under BIN_DIR.
                    needUpgrade = true;
                    if (myHandler == null) {
                        myHandler = new MyHandler(UpgradeActivity.this);
                    }
                    status = 3;
                    downloadFW(update.app_path, Constant.BIN_DIR + "FW96655A.bin");
                }

            });
            dialog.show();
        }
    }


    /**
     * Same flow as the overload above, but the version and download URL come from an OTAItem
     * parsed out of a JSON string.
     */
    private synchronized void upgradeConfirm(String jsonData) {
        final OTAItem update = OTAUtil.parseJSONData(jsonData);
        if (fwResponse || update == null || update.getFWVersion() == null || update.getFWUrl() == null) {
            return;
        }

        fwResponse = true;
        dismissProgressDialog();
        if (update.getFWVersion().equalsIgnoreCase(currentVersion)) {
            showDialog(getString(R.string.firmware_latest_already), new CustomAlertDialog.OnDialogSingleButtonClickLister() {
                @Override
                public void single_Click(DialogInterface dialog) {
                    needUpgrade = false;
                    status = 0;
                    UpgradeActivity.this.reconnectToDevice();
                }
            });
        } else {
            dialog = new CustomAlertDialog(this, null,
                    String.format(getString(R.string.firmware_latest), update.getFWVersion()), getString(R.string.cancel),
                    getString(R.string.ok));

            dialog.setCancelable(false);
            dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                @Override
                public void leftClick(DialogInterface dialog) {
                    needUpgrade = false;
                    status = 0;
                    UpgradeActivity.this.reconnectToDevice();
                }

                @Override
                public void rightClick(DialogInterface dialog) {

                    needUpgrade = true;
                    if (myHandler == null) {
                        myHandler = new MyHandler(UpgradeActivity.this);
                    }
                    status = 3;
                    downloadFW(update.getFWUrl(), Constant.BIN_DIR + "FW96655A.bin");
                }

            });
            dialog.show();
        }
    }

    // 下载固件操作
    private void downloadFW(final String url, final String fileName) {
        // Runs on the calling thread, so with status 3 the progress bar dialog opens at 0% before
        // the download thread starts.
        updateProgress(0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                BufferedInputStream bis = null;

                try {
                    File file = new File(fileName);

                    // The old image is deleted first; because the stream is then opened in append
                    // mode, this is what makes each download start from an empty file.
                    if (file.exists()) {
                        file.delete();
                    }

                    long loadFileLen = 0;

                    URL newUrl = new URL(url);
                    URLConnection conn = newUrl.openConnection();
                    conn.connect();
                    // The length comes from one connection and the body is read through a second
                    // one opened by openStream; a length of 0 makes the percent division throw,
                    // which the catch reports as message 25.
                    int fileLen = conn.getContentLength();

                    bis = new BufferedInputStream(newUrl.openStream(), 8192);
                    fos = new FileOutputStream(file, true);

                    byte[] buffer = new byte[1024];
                    int readLength;
                    int oldProgress = 0;

                    while ((readLength = bis.read(buffer)) != -1) {

                        loadFileLen = loadFileLen + readLength;
                        fos.write(buffer, 0, readLength);

                        // Percent of the expected length; for example 300,000 of 1,200,000 bytes
                        // gives 25.
                        progress = (int) (loadFileLen * 100 / fileLen);
                        // Below 5% every one-point rise is posted; after that only jumps of more
                        // than five points are. Sent values run 1, 2, 3, 4, then 10 (a rise of six
                        // from 4), 16 and so on.
                        if ((progress - oldProgress >= 1 && progress < 5) || progress - oldProgress > 5) {
                            oldProgress = progress;
                            Message message = myHandler.obtainMessage();
                            message.what = 21;
                            message.arg1 = progress;
                            message.sendToTarget();
                        }
                    }

                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    myHandler.sendEmptyMessage(25);
                    // Returning here skips message 22, and the finally block closes both streams
                    // on either path.
                    return;
                } finally {
                    IOUtils.closeQuietly(fos);
                    IOUtils.closeQuietly(bis);
                }

                // Message 22 sets status 2 and starts the return to the device, which leads on to
                // the upload.
                myHandler.sendEmptyMessage(22);
            }
        }).start();
    }

    /**
     * Asks Wi-Fi to join the network whose id is kept in VLCApplication.networkId; passing true
     * disables the other saved networks.
     */
    private void reconnect() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.enableNetwork(VLCApplication.networkId, true);
    }

    /**
     * From API 29 the connectivity panel is opened with request code 8; below that Wi-Fi is
     * switched on and the receiver waits for the join, which status 0 or 2 then handles.
     */
    private void reconnectToDevice() {
        //如果手机版本为安卓10及以上
        if (Build.VERSION.SDK_INT >= 29) {
            startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 8);
        } else {
            // The download progress bar is closed first so only the reconnecting message is
            // visible.
            dismissProgressbar();
            showProgressDialog(getString(R.string.reconnecting_dev));

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);//打开wifi
            Log.e("UpgradeActivity", "重新连接设备");
            if (receiver == null) {
                receiver = new ConnectionReceiver();
                receiver.setCallback(UpgradeActivity.this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                registerReceiver(receiver, intentFilter);
            }
        }
    }

    /**
     * Replaces any dialog that is showing; the new one cannot be cancelled, so its single button
     * is the only way forward.
     */
    private void showDialog(String msg, CustomAlertDialog.OnDialogSingleButtonClickLister singleButtonClickLister) {
        if (dialog != null && dialog.isShowing() && !UpgradeActivity.this.isFinishing()) {
            dialog.dismiss();
        }
        dialog = new CustomAlertDialog(this, msg);
        dialog.setCancelable(false);
        dialog.setOnDialogSingleButtonClickListener(singleButtonClickLister);
        dialog.show();
    }

    /**
     * Picks the label from status: 3 download, 4 upload, 5 or 6 upgrading; any other status passes
     * a null label.
     */
    private void updateProgress(int progress) {
        String str = null;
        if (status == 3) {
            if (downloadString == null) {
                downloadString = getString(R.string.downloading_firmware);
            }

            str = String.format(downloadString, progress);
        } else if (status == 4) {
            if (uploadString == null) {
                uploadString = getString(R.string.uploading_firmware);
            }

            str = String.format(uploadString, progress);
        } else if (status == 5 || status == 6) {
            if (upgradeString == null) {
                upgradeString = getString(R.string.upgrading);
            }

            str = String.format(upgradeString, progress);
        }

        // One progress bar dialog is created on first use and reused for every phase.
        if (progressbarDialog == null) {
            progressbarDialog = new CustomProgressbarDialog(this, R.style.CustomDialog_CC);
            progressbarDialog.setCancelable(false);
        }
        //更新对话框内容显示
        progressbarDialog.updateProgress(str, progress);

        if (!progressbarDialog.isShowing())
            progressbarDialog.show();
    }

    /**
     * Runs on myHandler once per tick from message 24 onward, adding one to progress each tick,
     * and hands the outcome to upgradeSucceed or upgradeFailed.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progress++;
            Log.e("UpgradeActivity", "UpgradeActivity.this.status == =====" + status);
            // In status 6 the bar fills in leftTime steps. If progress is 40 on entry, it becomes
            // 41 and offset is (100-41)/5 = 11, giving 52, 64, 76, 88 and then 100 one second
            // apart. The next run, 100 ms later, finds leftTime at 0 and reports success.
            if (status == 6) {
                Log.e("UpgradeActivity", "UpgradeActivity.this.status == 6");
                if (leftTime > 0) {
                    leftTime -= 1;
                    if (offset == -1)
                        offset = (100 - progress) / 5;

                    progress = progress + offset;
                    // Reaching 100 shortens the next tick to 100 ms so the success dialog follows
                    // quickly.
                    if (progress >= 100) {
                        updateProgress(100);
                        myHandler.postDelayed(this, 100);
                    } else {
                        updateProgress(progress);
                        myHandler.postDelayed(this, 1000);
                    }
                } else {
                    upgradeSucceed();
                }
            } else if (status == 7) {
                // Status 7 is set when the device answers the upgrade command with a nonzero or
                // unreadable Status.
                upgradeFailed();
            } else {
                // While waiting in status 5, progress climbs one point per second from 1 to 98. At
                // 99 it pauses 20 seconds, and if status is still unchanged the next tick reaches
                // 100 and ends as a failure.
                if (progress < 99) {
                    updateProgress(progress);
                    myHandler.postDelayed(this, 1000);
                } else if (progress == 99) {
                    updateProgress(progress);
                    myHandler.postDelayed(this, 20000);
                } else if (progress == 100) {
                    upgradeFailed();
                }
            }
        }
    };

    /**
     * Stops the tick chain before closing the dialogs so no later tick reopens the progress bar.
     */
    private void upgradeSucceed() {
        myHandler.removeCallbacks(progressRunnable);

        dismissDialog();
        dismissProgressDialog();
        dismissProgressbar();

        // The downloaded image is deleted after success as well as after failure.
        final File file = new File(Constant.BIN_DIR, "FW96655A.bin");
        if (file.exists()) {
            file.delete();
        }

        showDialog(getString(R.string.upgrade_suc), new CustomAlertDialog.OnDialogSingleButtonClickLister() {
            @Override
            public void single_Click(DialogInterface dialog) {
                // Posts the plain string "upgrade_suc" on the default EventBus before opening the
                // main screen.
                EventBus.getDefault().post("upgrade_suc");
                UpgradeActivity.this.goToMainActivity();
            }
        });
    }

    /**
     * Reached from message 25 after a download or upload error, from status 7, or when the status
     * 5 wait runs out.
     */
    private void upgradeFailed() {
        myHandler.removeCallbacks(progressRunnable);

        dismissDialog();
        dismissProgressDialog();
        dismissProgressbar();

        File file = new File(Constant.BIN_DIR, "FW96655A.bin");
        if (file.exists()) {
            file.delete();
        }

        showDialog(getString(R.string.upgrade_fail), new CustomAlertDialog.OnDialogSingleButtonClickLister() {
            @Override
            public void single_Click(DialogInterface dialog) {
                UpgradeActivity.this.goToMainActivity();
            }
        });
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing() && !UpgradeActivity.this.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Opens DVRActivity in a new task; this activity is not finished here.
     */
    private void goToMainActivity() {
        dismissDialog();
        dismissProgressDialog();

        Intent intent = new Intent(this, DVRActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * The body's length is the file's length, and writeTo streams the file while updating the
     * shared progress field.
     */
    public <T> RequestBody createProgressRequestBody(final MediaType contentType, final File file) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(file)) {

                    // Copies in chunks of up to 2048 bytes; for a total of 1,000,000 bytes,
                    // progress reads 3 after 30,720 bytes.
                    Buffer readAt = new Buffer();
                    long read = 0;
                    long total = contentLength();
                    long uploaded = 0;
                    int oldProgress = 0;

                    while ((read = source.read(readAt, 2048)) != -1) {
                        sink.write(readAt, read);

                        uploaded += read;
                        UpgradeActivity.this.progress = (int) (uploaded * 100 / total);
                        CCLog.i("UpgradeActivity", "1. 上传固件:" + UpgradeActivity.this.progress);
                        // Uses the same posting rule as the download: each point below 5%, then
                        // only jumps of more than five, sent as message 23.
                        if ((UpgradeActivity.this.progress - oldProgress >= 1 && UpgradeActivity.this.progress < 5) || UpgradeActivity.this.progress - oldProgress > 5) {
                            oldProgress = UpgradeActivity.this.progress;
                            CCLog.i("UpgradeActivity", "2. 上传进度:" + UpgradeActivity.this.progress);
                            Message message = myHandler.obtainMessage();
                            message.what = 23;
                            message.arg1 = UpgradeActivity.this.progress;
                            message.sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrowing makes execute in uploadFWToDevice fail, so the IOException there
                    // turns into message 25.
                    throw e;
                }
            }
        };
    }


    /**
     * Returns the current SSID with quotes removed. On API 27 it reads the active network's extra
     * info; on API 29 and above it returns empty; on API 28 and at or below 26 it asks
     * WifiManager, removing quotes only from API 19 on.
     */
    public static String getWIFISSID(Activity activity) {
        String ssid = "";
        if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT != 28) {
            if (Build.VERSION.SDK_INT == 27) {
                ConnectivityManager cmgr = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cmgr.getActiveNetworkInfo();
                if (info.isConnected() && info.getExtraInfo() != null) {
                    ssid = info.getExtraInfo().replace("\"", "");
                }
            }
        } else {
            WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (Build.VERSION.SDK_INT < 19) {
                ssid = wifiInfo.getSSID();
            } else {
                ssid = wifiInfo.getSSID().replace("\"", "");
            }
        }
        return ssid;
    }

    /**
     * Returns the SSID of the configured network whose id matches the current connection, with
     * quotes removed, or an empty string when no WifiManager is available or nothing matches.
     */
    public static String getSSIDByNetWorkId(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            String ssid = "";
            WifiInfo wifiInfo = wm.getConnectionInfo();
            int netWordId = wifiInfo.getNetworkId();
            List<WifiConfiguration> netWorkConfiguration = wm.getConfiguredNetworks();
            for (WifiConfiguration config : netWorkConfiguration) {
                if (config.networkId == netWordId) {
                    ssid = config.SSID;
                    break;
                }
            }
            if (ssid.contains("\"")) {
                ssid = ssid.replace("\"", "");
            }
            return ssid;

        }
        return "";
    }


    /**
     * Static and holding only a weak reference, so pending messages do not keep the activity
     * alive; each case dereferences it without a null check.
     */
    private static class MyHandler extends Handler {
        private WeakReference<UpgradeActivity> reference;

        private MyHandler(UpgradeActivity activity) {
            reference = new WeakReference<>(activity);

        }

        public UpgradeActivity getActivity() {
            return reference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 21 download progress, 22 download done, 23 upload progress, 24 upload
            // done, 25 failure.
            switch (msg.what) {
                case 21:
                    reference.get().updateProgress(msg.arg1);
                    break;
                // Download finished: status 2 makes the next Wi-Fi change check for the device
                // SSID and then start the upload.
                case 22:


                    reference.get().status = 2;
                    reference.get().reconnectToDevice();
                    break;

                case 23:
                    reference.get().updateProgress(msg.arg1);
                    break;
                case 25:
                    reference.get().upgradeFailed();
                    break;
                // Upload finished: the flow enters status 5, resets the bar, starts the one-second
                // tick and sends command 3013 to the device without blocking.
                case 24: {

                    reference.get().status = 5;
                    reference.get().progress = 0;
                    reference.get().updateProgress(0);

                    postDelayed(reference.get().progressRunnable, 1000);
                    // The device is marked not connected while it applies the image.
                    CCKit.getInstance().setConnect(false);

                    Request request = new Request.Builder()
                            .url("http://192.168.1.254/?custom=1&cmd=3013")
                            .build();


                    Call call = CCKit.getInstance().getOkHttpClient().newCall(request);

                    CCLog.i("UpgradeActivity", "OkHttp enqueue request");
                    // OkHttp runs these callbacks on its own thread; both restart the tick through
                    // this handler so it runs on the main looper.
                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            getActivity().dismissProgressDialog();

                            CCLog.i("UpgradeActivity", "OkHttp onResponse  升级成功");
                            // A transport failure is also moved to status 6, so it runs the same
                            // countdown as an accepted upgrade.
                            reference.get().status = 6;

                            removeCallbacks(reference.get().progressRunnable);
                            postDelayed(reference.get().progressRunnable, 1000);

                            getActivity().dismissDialog();
                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {
                            // Status 0: the device takes the image; any other answer ends as a failed upgrade
                            int result = -1;
                            try {
                                // If the body cannot be parsed, result stays -1.
                                result = XmlToJson.convertXml2Json(response.body().string()).getJSONObject("Function").getInt("Status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            getActivity().dismissProgressDialog();

                            CCLog.i("UpgradeActivity", "OkHttp onResponse  升级成功");
                            reference.get().status = result == 0 ? 6 : 7;

                            // Removing before reposting keeps a single tick chain, now restarted
                            // one second later under the new status.
                            removeCallbacks(reference.get().progressRunnable);
                            postDelayed(reference.get().progressRunnable, 1000);

                            getActivity().dismissDialog();
                        }
                    });
                }
                break;

            }
        }
    }
}
