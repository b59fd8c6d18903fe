/*
 * Sets the toolbar title and a back button that finishes the activity. It then looks up this app's
 * own package to fill the name and version views.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alririx.xin_ke_dvr.R;

/**
 * About page: the app's name and installed version, read from the PackageManager.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_about);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.s1_about));

        ImageButton left_btn = (ImageButton) findViewById(R.id.left_btn);
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getPackageInfo with flags 0 reads only the basic package data, which is enough for the
        // label and versionName.
        PackageManager packageManager = getPackageManager();
        try {
            // The version is formatted into the s1_about_version string. If the lookup throws,
            // both views keep their layout text and only a stack trace is logged.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.tv_app_name)).setText(packageInfo.applicationInfo.loadLabel(packageManager));
            ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.s1_about_version, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
