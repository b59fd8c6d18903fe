/*
 * Lets the user pick one of four gravity levels on the device and marks the current choice with a
 * check image. init shows the mark for the level stored under the "gravity" preference. Each of
 * the four click handlers shows a progress HUD, sends a GET with a par value from 0 to 3 through
 * the shared Volley queue, and parses the XML reply via XmlToJson. Only a reply whose
 * Function.Status is 0 moves the mark and overwrites the preference, so the saved level follows
 * what the device accepted. Every other outcome dismisses the HUD and shows the settingFail toast.
 */
package com.alririx.xin_ke_dvr.module.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class GravityInduction extends BaseActivity {

    /**
     * Check marks, one per level; after a successful change the handlers leave exactly one of them
     * visible.
     */
    private ImageView gou_close_gravity, gou_low_gravity, gou_mid_gravity, gou_gao_gravity;
    /**
     * Holds the most recent HUD from showProgress. Each reply dismisses whatever HUD this field
     * holds when the reply arrives, not necessarily the one its own click created.
     */
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.gravity_induction;
    }

    @Override
    protected void findView() {
        gou_close_gravity = (ImageView) findViewById(R.id.gou_close_gravity);
        gou_low_gravity = (ImageView) findViewById(R.id.gou_low_gravity);
        gou_mid_gravity = (ImageView) findViewById(R.id.gou_mid_gravity);
        gou_gao_gravity = (ImageView) findViewById(R.id.gou_gao_gravity);
    }

    @Override
    protected void init() {
        // Falls back to "mid" when nothing is stored yet.
        String grade = PreferenceUtil.getString("gravity", "mid");
        // Only the matching mark is made visible here. The others keep the visibility the layout
        // gives them, and a stored value outside these four strings marks none.
        switch (grade) {
            case "close":
                gou_close_gravity.setVisibility(View.VISIBLE);
                break;
            case "low":
                gou_low_gravity.setVisibility(View.VISIBLE);
                break;
            case "mid":
                gou_mid_gravity.setVisibility(View.VISIBLE);
                break;
            case "gao":
                gou_gao_gravity.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showProgress(final String txt_content) {
        // Creates and shows a cancellable spinner with the given label, dimming the screen by
        // half; the new HUD replaces the one in kProgressHUD.
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(txt_content)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

    }

    /**
     * Requests par=0 and, once the device replies with Status 0, marks the close option and stores
     * "close". A nonzero status, a reply without the expected keys, or a network error each
     * dismiss the HUD and show settingFail, leaving the marks and the preference as they were.
     */
    public void closeGravity(View v) {
        // The HUD must exist before the request is queued, because every reply path dismisses it.
        showProgress(getString(R.string.settingNow));
        // The level is carried in the par query parameter; the command value is the same for all
        // four handlers.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2011&par=0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        try {
                            //解析xml字符串
                            JSONObject function = json.getJSONObject("Function");
                            // Status is read as an int, so a missing or non-numeric value throws
                            // JSONException and falls to the catch branch.
                            if (function.getInt("Status") == 0) {
                                // All four marks are set explicitly, so the previous choice is
                                // hidden whichever it was.
                                gou_close_gravity.setVisibility(View.VISIBLE);
                                gou_low_gravity.setVisibility(View.GONE);
                                gou_mid_gravity.setVisibility(View.GONE);
                                gou_gao_gravity.setVisibility(View.GONE);
                                kProgressHUD.dismiss();
                                // The preference is written only after the device has confirmed,
                                // so init later shows the level the device accepted.
                                PreferenceUtil.commitString("gravity", "close");
                                Toast.makeText(GravityInduction.this,R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Covers a reply missing Function or Status; the user sees the same
                            // failure toast as for a network error.
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Network or HTTP failure; the HUD is closed so the spinner does not stay
                        // up.
                        kProgressHUD.dismiss();
                        Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                });

        // 把StringRequest添加到RequestQueue中,requestQueue代表一个请求队列
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Same flow as closeGravity with par=1; on success only the low mark stays visible and "low"
     * is stored.
     */
    public void lowGravity(View v) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2011&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        try {
                            //解析xml字符串
                            JSONObject function = json.getJSONObject("Function");
                            if (function.getInt("Status") == 0) {
                                gou_close_gravity.setVisibility(View.GONE);
                                gou_low_gravity.setVisibility(View.VISIBLE);
                                gou_mid_gravity.setVisibility(View.GONE);
                                gou_gao_gravity.setVisibility(View.GONE);
                                kProgressHUD.dismiss();
                                // Saved as "low", one of the four strings that init's switch
                                // recognizes.
                                PreferenceUtil.commitString("gravity", "low");
                                Toast.makeText(GravityInduction.this,R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply fails the same way as a nonzero status.
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Same cleanup as closeGravity's error path.
                        kProgressHUD.dismiss();
                        Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                });

        // 把StringRequest添加到RequestQueue中,requestQueue代表一个请求队列
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Same flow with par=2; success marks mid and stores "mid", the value init also falls back to
     * when nothing is saved.
     */
    public void midGravity(View v) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2011&par=2",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        try {
                            //解析xml字符串
                            JSONObject function = json.getJSONObject("Function");
                            if (function.getInt("Status") == 0) {
                                gou_close_gravity.setVisibility(View.GONE);
                                gou_low_gravity.setVisibility(View.GONE);
                                gou_mid_gravity.setVisibility(View.VISIBLE);
                                gou_gao_gravity.setVisibility(View.GONE);
                                kProgressHUD.dismiss();
                                // Saved as "mid", matching init's default.
                                PreferenceUtil.commitString("gravity", "mid");
                                Toast.makeText(GravityInduction.this,R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply whose Status is missing or not numeric also lands here.
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Also runs when the request times out, since Volley reports timeouts
                        // through the error listener.
                        kProgressHUD.dismiss();
                        Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                });

        // 把StringRequest添加到RequestQueue中,requestQueue代表一个请求队列
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Same flow with par=3; success marks gao and stores "gao".
     */
    public void gaoGravity(View v) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2011&par=3",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                        try {
                            //解析xml字符串
                            JSONObject function = json.getJSONObject("Function");
                            if (function.getInt("Status") == 0) {
                                gou_close_gravity.setVisibility(View.GONE);
                                gou_low_gravity.setVisibility(View.GONE);
                                gou_mid_gravity.setVisibility(View.GONE);
                                gou_gao_gravity.setVisibility(View.VISIBLE);
                                kProgressHUD.dismiss();
                                // Saved as "gao", the string checked by init's last case.
                                PreferenceUtil.commitString("gravity", "gao");
                                Toast.makeText(GravityInduction.this,R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A JSON parse failure ends in the same toast as a rejected setting.
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Closes the HUD and reports failure; the mark stays on the previous
                        // level.
                        kProgressHUD.dismiss();
                        Toast.makeText(GravityInduction.this,R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                });

        // 把StringRequest添加到RequestQueue中,requestQueue代表一个请求队列
        VLCApplication.queue.add(stringRequest);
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
