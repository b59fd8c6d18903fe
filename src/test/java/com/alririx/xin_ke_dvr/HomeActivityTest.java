package com.alririx.xin_ke_dvr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.alririx.xin_ke_dvr.module.setting.LanguageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ActivityController<HomeActivity> home(String ssid) {
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "home-" + System.nanoTime())));
        Host.joinWifi(ssid);
        Host.grantPermissions();
        LanguageSettings lang = Robolectric.buildActivity(LanguageSettings.class).setup().get();
        lang.setEnglish(null);
        Intent sent = shadowOf(lang).getNextStartedActivity();
        return Robolectric.buildActivity(HomeActivity.class, sent).setup();
    }

    @Test
    public void explore() {
        ActivityController<HomeActivity> c = home("\"CAR_DVR_0001\"");
        System.out.println("TEXTS " + Host.visibleTexts(c.get()));
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("CMDS " + StandIns.device().commands());
    }
}
