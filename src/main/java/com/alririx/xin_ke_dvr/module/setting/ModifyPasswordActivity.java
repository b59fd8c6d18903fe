/*
 * Changes the device's password after checking the new one on the phone. A tap on sure_btn runs a
 * chain of checks against the two input fields and the password stored under the "password"
 * preference, and only input that passes every check reaches changePsw. changePsw asks for
 * confirmation in a NormalDialog, and its confirm button sends the new password in a GET through
 * the shared Volley queue. The preference is overwritten only when the XML reply, converted by
 * XmlToJson, has Function.Status 0, after which the screen closes.
 */
package com.alririx.xin_ke_dvr.module.setting;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener{

    private TextView sure_btn;
    private EditText newPsw_edt, confirmPwd_edt;
    private RadioButton video_back;
    /**
     * Assigned anew by each showTipDialog call; changePsw attaches its listeners right afterwards.
     */
    private NormalDialog dialog;//提示弹层
    /**
     * The two dialog button labels, from queding and quxiao in that order. The first label goes
     * with the first listener passed in changePsw.
     */
    private String[] mStringBts;
    private String curPassword = "";
    /**
     * Set on each sure_btn tap and read later by the confirm callback, which builds the request
     * URL from it.
     */
    private String newPassword = "";
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.activity_modify_psw;
    }

    @Override
    protected void findView() {
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        newPsw_edt = (EditText) findViewById(R.id.newPsw_edt);
        confirmPwd_edt = (EditText) findViewById(R.id.confirmPwd_edt);
        video_back = (RadioButton) findViewById(R.id.video_back);
        video_back.setOnClickListener(this);
        sure_btn.setOnClickListener(this);
    }

    @Override
    protected void init() {
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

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

    /**
     * Finishes the screen.
     */
    public void colseVideoSegmentation(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure_btn:
                // With nothing stored, the current password is taken to be "12345678", the same
                // string that is rejected as a new password below.
                curPassword = PreferenceUtil.getString("password", "12345678");
                newPassword = newPsw_edt.getText().toString();
                String confirmPassword = confirmPwd_edt.getText().toString();
                // The checks run in this order, and the first one that fails decides the toast:
                // empty field, mismatch, equal to "12345678", wrong length or characters, then
                // equal to the current password.
                if(newPassword.length() == 0 || confirmPassword.length() == 0 ){
                    Toast.makeText(ModifyPasswordActivity.this,R.string.new_password_insufficient_length,Toast.LENGTH_SHORT).show();
                }else{
                    if (!newPassword.equals(confirmPassword)){
                        Toast.makeText(ModifyPasswordActivity.this,R.string.password_and_confirm_password_not_same,Toast.LENGTH_SHORT).show();
                    }else {
                        if(newPassword.equals("12345678")){
                            Toast.makeText(ModifyPasswordActivity.this,R.string.not_same_default_pw,Toast.LENGTH_SHORT).show();
                        }else{
                            // matches requires the whole string to be ASCII letters and digits, 8
                            // to 15 long. Example: "abc12" fails on length, "abcd 1234" fails on
                            // the space, and "Abcd1234" passes. Letters and digits need no
                            // percent-encoding, so the value can be appended to the URL as is.
                            if(newPassword.length()<8 || confirmPassword.length()<8 ||newPassword.length()>15 || confirmPassword.length()>15 || !newPassword.matches("[a-zA-Z0-9]+")){
                                Toast.makeText(ModifyPasswordActivity.this,R.string.create_password_815_characters,Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // This only matters once a non-default password has been stored,
                                // because the default was already rejected above.
                                if(newPassword.equals(curPassword)){
                                    Toast.makeText(ModifyPasswordActivity.this,R.string.not_same_old_pw,Toast.LENGTH_SHORT).show();
                                }else{
                                    changePsw();
                                }
                            }
                        }

                    }
                }
                if (!TextUtils.isEmpty(newPsw_edt.getText().toString().trim())) {
                    if (TextUtils.isEmpty(confirmPwd_edt.getText().toString().trim())) {
                        newPsw_edt.getText().toString().trim().equals(confirmPwd_edt.getText().toString().trim());
                    }
                }
                break;
            // The back control finishes the screen just as colseVideoSegmentation does.
            case R.id.video_back:
                finish();
                break;
        }
    }

    /**
     * 修改设备密码
     */
    public void changePsw(){
        //弹出确认框
        showTipDialog(getString(R.string.device_password));
        // showTipDialog must run first, because it creates the dialog that this call attaches
        // listeners to. The first listener handles the first button; the second only dismisses.
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        //发送请求修改密码
                        dialog.dismiss();
                        // The HUD is shown after the dialog closes and is dismissed on every reply
                        // path below.
                        showProgress(getString(R.string.txt_change_device_password));
                        // newPassword is read when the confirm button is pressed, not when
                        // changePsw was called.
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3004&str="+newPassword,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        //解析xml字符串
                                        JSONObject json = XmlToJson.convertXml2Json(response.toString());
                                        try {
                                            JSONObject function = json.getJSONObject("Function");
                                            int status = function.getInt("Status");
                                            if(status == 0){
                                                // The stored password changes only after the device
                                                // reports Status 0, keeping the phone's copy in step
                                                // with the device.
                                                PreferenceUtil.commitString("password",newPassword);
                                                kProgressHUD.dismiss();
                                                Toast.makeText(ModifyPasswordActivity.this,R.string.psw_set_success,Toast.LENGTH_LONG).show();
                                                // Closing right after success leaves the long toast
                                                // on screen.
                                                finish();
                                            }else{
                                                kProgressHUD.dismiss();
                                                Toast.makeText(ModifyPasswordActivity.this,R.string.shezhishibai,Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (JSONException e) {
                                            // A malformed reply is reported as a failure and the
                                            // stored password is kept.
                                            e.printStackTrace();
                                            kProgressHUD.dismiss();
                                            Toast.makeText(ModifyPasswordActivity.this,R.string.shezhishibai,Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError arg0) {
                                // Network failure: same message, nothing stored.
                                kProgressHUD.dismiss();
                                Toast.makeText(ModifyPasswordActivity.this,R.string.shezhishibai,Toast.LENGTH_SHORT).show();
                            }
                        });
                        VLCApplication.queue.add(stringRequest);
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        // Cancel only closes the dialog; no request is sent.
                        dialog.dismiss();
                    }
                });
    }

    private void showTipDialog(String tipStr) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog
                .isTitleShow(true)
                .cornerRadius(5)
                .content(tipStr)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts).show();
        // Tapping outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
    }
}
