package com.alririx.xin_ke_dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells the user that the update server lists another version of the app (DVRActivity opens it,
 * with no extras, when the versions differ). The reply carries no download link.
 */
public class Upgrade2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_upgrade2);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.s1_app_update);
        // This button only closes the page; nothing is downloaded or installed here.
        findViewById(R.id.left_btn).setOnClickListener(this::closeUpgrade);
    }

    public void closeUpgrade(View v) {
        finish();
    }
}
