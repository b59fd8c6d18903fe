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
 * Video size: cmd 2002 with par 0 (1080p) or 1 (720p), the values cmd 3014 reports; the choice is
 * kept in pref "picture" as "1080"/"720", which RecSetting shows.
 */
public class PictureSetting extends BaseActivity {

    private static final String[] PICTURES = {"1080", "720"};
    private ImageView[] gou;
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.picture_setting;
    }

    @Override
    protected void findView() {
        gou = new ImageView[]{(ImageView) findViewById(R.id.gou_1080p), (ImageView) findViewById(R.id.gou_720p)};
    }

    @Override
    protected void init() {
        showCheck(PreferenceUtil.getString("picture", "1080"));
    }

    private void showCheck(String picture) {
        for (int i = 0; i < gou.length; i++) {
            gou[i].setVisibility(PICTURES[i].equals(picture) ? View.VISIBLE : View.GONE);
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

    public void set1080p(View v) {
        setPicture(0);
    }

    public void set720p(View v) {
        setPicture(1);
    }

    private void setPicture(final int par) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2002&par=" + par,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        kProgressHUD.dismiss();
                        try {
                            if (XmlToJson.convertXml2Json(response).getJSONObject("Function").getInt("Status") == 0) {
                                PreferenceUtil.commitString("picture", PICTURES[par]);
                                showCheck(PICTURES[par]);
                                Toast.makeText(PictureSetting.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(PictureSetting.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        kProgressHUD.dismiss();
                        Toast.makeText(PictureSetting.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringRequest);
    }

    public void closePictureSetting(View v) {
        finish();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }
}
