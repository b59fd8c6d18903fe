package com.alririx.xin_ke_dvr.module.recording.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.dvr.AddDeviceActivity;
import com.alririx.xin_ke_dvr.ccadk.dvr.DVRActivity;
import com.wellarel.dzplayer.view.DZLiveVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Device;
import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RecVideoPlayerTest {
    private Device dev;

    @Before
    public void setUp() {
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "card-live-" + System.nanoTime())));
        StandIns.updateServer().setAppCatalogue("{\"code\":\"200\",\"message\":\"ok\",\"data\":[]}");
        dev = StandIns.device();
        Host.grantPermissions();
    }

    /** The launcher, then its dash cam tab: the AddDeviceActivity it starts. */
    private AddDeviceActivity addDevice(String ssid) {
        Host.joinWifi(ssid);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DVRActivity home = Robolectric.buildActivity(DVRActivity.class, launch).setup().get();
        home.findViewById(R.id.txt_dash_cam).performClick();
        return Robolectric.buildActivity(AddDeviceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The live view AddDeviceActivity opens, once its stream plays. */
    private ActivityController<RecVideoPlayer> liveView(String ssid) {
        AddDeviceActivity add = addDevice(ssid);
        assertTrue(Host.runUntil(() -> shadowOf(add).peekNextStartedActivity() != null, 5000));
        ActivityController<RecVideoPlayer> c = Robolectric.buildActivity(RecVideoPlayer.class, shadowOf(add).getNextStartedActivity()).setup();
        assertTrue(Host.runUntil(() -> video(c.get()).isPlaying(), 10000));
        return c;
    }

    private static DZLiveVideoView video(Activity a) { return a.findViewById(R.id.video_view); }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void liveViewRunsTheChainAndPlays() {
        dev.recordingFor(125);
        RecVideoPlayer p = liveView("\"CAR_DVR_0001\"").get();
        System.out.println(dev.commands());
        System.out.println(Host.visibleTexts(p));
        assertEquals("rtsp://192.168.1.254/XXXX.mov", video(p).getDataSource());
        assertTrue(shown(p, R.id.rec_time));
    }
}
