package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.Device;
import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    private Device device;

    @Before
    public void setUp() {
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "remote-card-" + System.nanoTime())));
        device = StandIns.device();
        Host.joinWifi("\"CAR_DVR_0001\"");
        Host.grantPermissions();
    }

    @Test
    public void explore() throws Exception {
        ActivityController<RemoteActivity> c = Robolectric.buildActivity(RemoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)).setup();
        Host.run(4000);
        System.out.println("CMDS " + device.commands());
        System.out.println("TEXTS " + Host.visibleTexts(c.get()));
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Host.screenshot(c.get(), new File(System.getProperty("java.io.tmpdir"), "remote1.png"));
    }
}
