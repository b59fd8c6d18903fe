/*
 * Displays the capture_mode layout and nothing more: every BaseActivity hook is empty, so no views
 * are looked up and no data is loaded.
 */
package com.alririx.xin_ke_dvr.module.setting;

import android.view.View;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;

public class CaptureMode extends BaseActivity {

    @Override
    protected int setViewId() {
        return R.layout.capture_mode;
    }

    @Override
    protected void findView() {

    }

    @Override
    protected void init() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Only finishes the activity.
     */
    public void closeCaptureMode(View view){
        finish();
    }
}
