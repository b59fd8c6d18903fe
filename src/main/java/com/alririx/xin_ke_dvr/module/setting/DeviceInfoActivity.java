/*
 * Shows the app's version name alongside three values read from the device over HTTP. init fills
 * in the app version from the package manager, then queues three independent GET requests on the
 * shared Volley queue held by VLCApplication. Each reply is XML turned into JSON by XmlToJson, and
 * a Function object with Status 0 carries the value. The two storage figures pass through
 * formatSpace before display. The requests are not chained, so their replies may land in any
 * order, and each one fills only its own label.
 */
package com.alririx.xin_ke_dvr.module.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class DeviceInfoActivity extends BaseActivity {

    /**
     * Set only by showProgress; holds the HUD so it can be dismissed later.
     */
    private KProgressHUD kProgressHUD;
    private TextView tv_ver,tv_total_space,tv_free_space,tv_appver;

    @Override
    protected int setViewId() {
        return R.layout.activity_device_info;
    }

    @Override
    protected void findView() {
        tv_ver = (TextView) findViewById(R.id.tv_ver);
        tv_total_space = (TextView) findViewById(R.id.tv_total_space);
        tv_free_space = (TextView) findViewById(R.id.tv_free_space);
        tv_appver = (TextView) findViewById(R.id.tv_appver);
    }

    @Override
    protected void init() {
        // Reads this app's own package info; on NameNotFoundException the error is only logged and
        // tv_appver keeps its layout text.
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            String version=packageInfo.versionName;
            tv_appver.setText("Ver "+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // These are queued back to back without waiting on each other. Their reply handlers write
        // to the TextViews assigned in findView, so those fields must be set before any reply
        // arrives.
        getVer();
        getTotalSpace();
        getFreeSpace();
    }

    /**
     * On Status 0 the Function's String field becomes the firmware label. Any other status shows
     * the nobanben toast, and a network failure shows the lianjieshibai toast instead.
     */
    private void getVer(){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3012",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析xml字符串
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        // A reply lacking Function, Status or String throws JSONException here,
                        // which is only logged, so the label is left as it was.
                        try {
                            JSONObject function = json.getJSONObject("Function");
                            int status = function.getInt("Status");
                            if(status == 0){
                                String firmware_ver = function.getString("String");
                                tv_ver.setText(firmware_ver);
                            }else{
                                Toast.makeText(DeviceInfoActivity.this,R.string.nobanben,Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                Toast.makeText(DeviceInfoActivity.this,R.string.lianjieshibai,Toast.LENGTH_SHORT).show();
            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Unlike getVer, a nonzero status or a network failure leaves the screen unchanged with no
     * toast; Value holds a byte count as text.
     */
    private void getTotalSpace(){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=8012",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析xml字符串
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject function = json.getJSONObject("Function");
                            int status = function.getInt("Status");
                            if(status == 0){
                                String total = function.getString("Value");
                                tv_total_space.setText(formatSpace(total));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {

            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Same flow as getTotalSpace, but the Value it formats fills the free-space label.
     */
    private void getFreeSpace(){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3017",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析xml字符串
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject function = json.getJSONObject("Function");
                            int status = function.getInt("Status");
                            if(status == 0){
                                String freeSpace = function.getString("Value");
                                    tv_free_space.setText(formatSpace(freeSpace));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {

            }
        });
        VLCApplication.queue.add(stringRequest);
    }

    private void showProgress(final String txt_content) {
        // Builds a cancellable spinner over a half-dimmed background, shows it at once and keeps
        // it in kProgressHUD.
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(txt_content)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

    }

    /**
     * Divides the byte count by 1024 up to three times and prints the largest unit that is at
     * least 1, with at most two decimals. Example: 1610612736 gives 1572864 KB, 1536 MB and 1.5
     * GB, so "1.5 GB"; 524288 gives 0.5 MB, so "512 KB". Anything below 1024 bytes still prints in
     * KB, such as "0.5 KB" for 512. The text must parse as a double, or Double.parseDouble throws
     * NumberFormatException.
     */
    private String formatSpace(String space){
        Double spaceByte = Double.parseDouble(space);
        Double spaceKB = spaceByte / 1024;
        Double spaceMB = spaceKB / 1024;
        Double spaceGB = spaceMB / 1024;
        // DecimalFormat uses the default locale's symbols, so under a German locale 1.5 prints as
        // "1,5".
        return (spaceGB < 1)?((spaceMB < 1)?(new DecimalFormat("#.##").format(spaceKB) + " KB"):(new DecimalFormat("#.##").format(spaceMB) + " MB")):(new DecimalFormat("#.##").format(spaceGB) + " GB");
    }
    /**
     * Finishes this screen.
     */
    public void closeGravityInduction(View v){
        finish();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }
}
