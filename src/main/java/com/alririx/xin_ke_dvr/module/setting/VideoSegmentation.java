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
import org.videolan.libvlc.VLCApplication;

/**
 * Recording segment length: cmd 2003 with par 0 (off), 1, 2 or 3 (1, 3 or 5 minutes), the values
 * cmd 3014 reports; the choice is kept in pref "subsection" as "0".."3".
 */
public class VideoSegmentation extends BaseActivity {

    private ImageView[] gou;
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.video_segmentation;
    }

    @Override
    protected void findView() {
        gou = new ImageView[]{(ImageView) findViewById(R.id.gou_close_subsection), (ImageView) findViewById(R.id.gou_one_minute),
                (ImageView) findViewById(R.id.gou_three_minutes), (ImageView) findViewById(R.id.gou_five_minutes)};
    }

    @Override
    protected void init() {
        showCheck(PreferenceUtil.getString("subsection", "3"));
    }

    private void showCheck(String subsection) {
        for (int i = 0; i < gou.length; i++) {
            gou[i].setVisibility(String.valueOf(i).equals(subsection) ? View.VISIBLE : View.GONE);
        }
    }

    private void showProgress(final String txt_content) {
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(txt_content)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    public void closeSubsection(View v) {
        setSubsection(0);
    }

    public void oneMinute(View v) {
        setSubsection(1);
    }

    public void threeMinutes(View v) {
        setSubsection(2);
    }

    public void fiveMinutes(View v) {
        setSubsection(3);
    }

    private void setSubsection(final int par) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2003&par=" + par,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        kProgressHUD.dismiss();
                        try {
                            if (XmlToJson.convertXml2Json(response).getJSONObject("Function").getInt("Status") == 0) {
                                PreferenceUtil.commitString("subsection", String.valueOf(par));
                                showCheck(String.valueOf(par));
                                Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        kProgressHUD.dismiss();
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringRequest);
    }

    public void colseVideoSegmentation(View v) {
        finish();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }
}
