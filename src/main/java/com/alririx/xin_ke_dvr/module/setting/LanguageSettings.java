/*
 * Switches the app's language among Simplified Chinese, English and German and marks the choice
 * with a check image. init caches the Resources, their Configuration and the DisplayMetrics, and
 * each setter reuses them. A setter swaps the marks, sets the configuration's locale and pushes it
 * back with updateConfiguration. It then saves the choice under the "language" preference and
 * starts HomeActivity with CLEAR_TOP.
 */
package com.alririx.xin_ke_dvr.module.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.alririx.xin_ke_dvr.HomeActivity;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;

import java.util.Locale;

public class LanguageSettings extends BaseActivity {

    private ImageView gou_chinese, gou_english, gou_german;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;

    @Override
    protected int setViewId() {
        return R.layout.language;
    }

    @Override
    protected void findView() {
        gou_chinese = (ImageView) findViewById(R.id.gou_chinese);
        gou_english = (ImageView) findViewById(R.id.gou_english);
        gou_german = (ImageView) findViewById(R.id.gou_german);
    }

    @Override
    protected void init() {
        // These three fields must be set before any set handler runs, since each handler changes
        // config and passes dm back.
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        // With no stored value Chinese is marked; any stored value other than "chinese" or
        // "english" marks German.
        String language = PreferenceUtil.getString("language", "chinese");
        if (language.equals("chinese")) {
            gou_chinese.setVisibility(View.VISIBLE);
        } else if (language.equals("english")) {
            gou_english.setVisibility(View.VISIBLE);
        } else {
            gou_german.setVisibility(View.VISIBLE);
        }
    }

    public void closeLanguageSettings(View v) {
        finish();
    }

    public void setChinese(View v) {
        gou_chinese.setVisibility(View.VISIBLE);
        gou_english.setVisibility(View.GONE);
        gou_german.setVisibility(View.GONE);
        // The locale is changed on the Configuration object held since init, and takes effect only
        // once updateConfiguration is called on the same Resources.
        config.locale = Locale.SIMPLIFIED_CHINESE;
        resources.updateConfiguration(config, dm);
        PreferenceUtil.commitString("language", "chinese");
        Intent it = new Intent(this, HomeActivity.class);
        //关闭目标Activity之上的所有activity
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Because of CLEAR_TOP, activities above an existing HomeActivity in the task, this one
        // included, are finished. With a standard launch mode, HomeActivity itself is also
        // recreated.
        startActivity(it);
    }


    public void setEnglish(View v) {
        gou_chinese.setVisibility(View.GONE);
        gou_english.setVisibility(View.VISIBLE);
        gou_german.setVisibility(View.GONE);
        config.locale = Locale.ENGLISH;
        resources.updateConfiguration(config, dm);
        // The stored string must match one that init compares against.
        PreferenceUtil.commitString("language", "english");
        Intent it = new Intent(this, HomeActivity.class);
        //关闭目标Activity之上的所有activity
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    public void setGerman(View v) {
        gou_chinese.setVisibility(View.GONE);
        gou_english.setVisibility(View.GONE);
        gou_german.setVisibility(View.VISIBLE);
        config.locale = Locale.GERMAN;
        resources.updateConfiguration(config, dm);
        // Stored as "german", though init marks German for any value it does not otherwise
        // recognize.
        PreferenceUtil.commitString("language", "german");
        Intent it = new Intent(this, HomeActivity.class);
        //关闭目标Activity之上的所有activity
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }


    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }
}
