/*
 * Settings screen with bottom navigation, a cache size label and cache clearing. Navigation taps
 * close the activity, and the dash cam and album tabs set result code 1 or 2 first. Other rows
 * open HelpActivity or AboutActivity, or confirm and then run a cache clear whose progress
 * callback closes the progress dialog and resets the label.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressDialog;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.util.ClearCacheHelper;

public class MeActivity extends AppCompatActivity implements View.OnClickListener{


    /**
     * Kept as a field because the cache-clear listener sets it to 0.00MB once clearing finishes.
     */
    private TextView tvCacheSize = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_me);
        CCLog.i("MeActivity onCreate");

        TextView toolbar_title=(TextView)findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.help));

        ImageButton left_btn=(ImageButton)findViewById(R.id.left_btn);
        left_btn.setVisibility(View.VISIBLE);
        left_btn.setOnClickListener(this);

        TextView txt_home=(TextView)findViewById(R.id.txt_home);
        txt_home.setOnClickListener(this);
        TextView txt_dash_cam=(TextView)findViewById(R.id.txt_dash_cam);
        txt_dash_cam.setOnClickListener(this);
        TextView txt_album=(TextView)findViewById(R.id.txt_album);
        txt_album.setOnClickListener(this);
        TextView txt_me=(TextView)findViewById(R.id.txt_me);
        txt_me.setOnClickListener(this);

        LinearLayout layout_common_setting=(LinearLayout)findViewById(R.id.layout_common_setting);
        layout_common_setting.setOnClickListener(this);
        LinearLayout layout_help=(LinearLayout)findViewById(R.id.layout_help);
        layout_help.setOnClickListener(this);
        LinearLayout layout_about=(LinearLayout)findViewById(R.id.layout_about);
        layout_about.setOnClickListener(this);


        tvCacheSize = (TextView)findViewById(R.id.tv_cache_size);
        // If reading the cache size throws, the error is only printed and the label keeps its
        // layout text.
        try {
            tvCacheSize.setText(ClearCacheHelper.getTotalCache(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back button and the home tab both finish without setting a result; dash cam and
        // album finish with codes 1 and 2.
        if(id == R.id.left_btn){
            finish();
        }else if(id == R.id.txt_home){
            finish();
        }else if(id == R.id.txt_dash_cam){
            setResult(1);
            finish();
        }else if(id == R.id.txt_album){
            setResult(2);
            finish();
        }else if(id == R.id.txt_me){
            // already on this screen
        }else if(id == R.id.layout_common_setting){
            // The common-settings row leads to HelpActivity, while the help row below asks whether
            // to clear the cache.
            Intent intent =new Intent(this, HelpActivity.class);
            startActivity(intent);
        }else if(id == R.id.layout_help){
            // Confirmation dialog with cancel on the left and OK on the right; only OK starts
            // clearing.
            CustomAlertDialog alertDialog =new CustomAlertDialog(this, null, getString(R.string.clear_cache_confirm), getString(R.string.cancel), getString(R.string.ok));
            alertDialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                @Override
                public void leftClick(DialogInterface dialog) {
                    // The left button is cancel: it only closes the dialog.
                    dialog.dismiss();
                }

                @Override
                public void rightClick(DialogInterface dialog) {
                    // Declared final so the listener below can dismiss it when clearing ends.
                    final CustomProgressDialog progressDialog =new CustomProgressDialog(MeActivity.this);
                    progressDialog.setMessage(getString(R.string.processing));
                    progressDialog.show();
                    ClearCacheHelper.clearAllCache(MeActivity.this, new ClearCacheHelper.isFinishedListener() {
                        @Override
                        public void onFinishProgress(int value) {
                            // Progress values below 100 are ignored; at 100 the dialog closes and
                            // the label is set to zero rather than measured again.
                            if(value==100){
                                progressDialog.dismiss();
                                tvCacheSize.setText("0.00MB");
                            }
                        }
                    });

                }
            });
            alertDialog.show();
        }else if(id == R.id.layout_about){
            // The about row opens AboutActivity; an id that matches no branch does nothing.
            Intent aboutIntent =new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
        }
    }
}
