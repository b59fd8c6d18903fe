/*
 * Shows one check mark per option and sends the tapped option's index to the recorder as par of a
 * single command. The values, check-mark ids, layout, command and pref key all come from the
 * constructor, so a subclass supplies only those. On start, the mark matching the stored pref
 * value is shown. A tap goes through choose to setPicture, and only a reply with Status 0 stores
 * the new value and moves the mark.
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
import org.videolan.libvlc.VLCApplication;

/**
 * Video size: cmd 2002 with par 0 (1080p) or 1 (720p), the values cmd 3014 reports; the choice is
 * kept in pref "picture" as "1080"/"720", which RecSetting shows. VideoSegmentation is the same
 * screen for another command, pref and rows: a row's par is the index of its check mark.
 */
public class PictureSetting extends BaseActivity {

    private final int layout, cmd;
    private final String pref, def;
    /**
     * values and gouIds run in parallel: check mark i stands for values[i] and is sent as par i.
     * Both need the same length and order.
     */
    private final String[] values;
    private final int[] gouIds;
    private ImageView[] gou;
    private KProgressHUD kProgressHUD;

    public PictureSetting() {
        this(R.layout.picture_setting, 2002, "picture", "1080", new String[]{"1080", "720"}, R.id.gou_1080p, R.id.gou_720p);
    }

    protected PictureSetting(int layout, int cmd, String pref, String def, String[] values, int... gouIds) {
        this.layout = layout;
        this.cmd = cmd;
        this.pref = pref;
        this.def = def;
        this.values = values;
        this.gouIds = gouIds;
    }

    @Override
    protected int setViewId() {
        return layout;
    }

    @Override
    protected void findView() {
        // Looks up the marks in gouIds order, which keeps index i aligned with values[i].
        gou = new ImageView[gouIds.length];
        for (int i = 0; i < gou.length; i++) {
            gou[i] = (ImageView) findViewById(gouIds[i]);
        }
    }

    @Override
    protected void init() {
        showCheck(PreferenceUtil.getString(pref, def));
    }

    /**
     * Shows at most one mark. If the stored value matches none of values, every mark is hidden.
     */
    private void showCheck(String value) {
        for (int i = 0; i < gou.length; i++) {
            gou[i].setVisibility(values[i].equals(value) ? View.VISIBLE : View.GONE);
        }
    }

    /** onClick of each row: the row holding check mark i sets par i. */
    public void choose(View row) {
        // A row matches when it is the direct parent of a check mark, compared by identity. A row
        // holding no mark sends nothing.
        for (int i = 0; i < gou.length; i++) {
            if (gou[i].getParent() == row) {
                setPicture(i);
            }
        }
    }

    private void setPicture(final int par) {
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.settingNow))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        // For example, in VideoSegmentation the row of the third mark sends cmd=2003&par=2, and on
        // success the pref subsection becomes "2".
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=" + cmd + "&par=" + par,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        kProgressHUD.dismiss();
                        try {
                            // A malformed reply converts to an empty object, so getJSONObject
                            // throws JSONException and the fail toast below shows. Any non-zero
                            // Status also ends there.
                            if (XmlToJson.convertXml2Json(response).getJSONObject("Function").getInt("Status") == 0) {
                                PreferenceUtil.commitString(pref, values[par]);
                                showCheck(values[par]);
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
