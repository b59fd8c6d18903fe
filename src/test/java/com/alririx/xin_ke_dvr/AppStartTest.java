/*
 * Robolectric tests that start the launcher activity resolved from the manifest, and that send one
 * command through CCKit, checking the reply and the command the device received.
 */
package com.alririx.xin_ke_dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.StandIns;

/** The app starts through its manifest, and its request kit talks to the device. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        // Each test gets a new card folder under the temp directory, named with nanoTime so that
        // runs do not reuse one.
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "card-" + System.nanoTime())));
        // The update server is given a catalogue with code 200 and an empty data array.
        StandIns.updateServer().setAppCatalogue("{\"code\":\"200\",\"message\":\"ok\",\"data\":[]}");
        // Wi-Fi and permissions are set up before each test builds any activity.
        Host.joinWifi("CAR_DVR_0001");
        Host.grantPermissions();
    }

    @Test
    public void launcherShowsItsTitleAndThreeTabs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume, so its layout is on screen
        // before the texts are read.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        List<String> texts = Host.visibleTexts(screen);
        // The first visible text must be the live view title followed by 1.0.
        assertEquals(app.getString(R.string.liveview_title) + "1.0", texts.get(0));
        assertTrue(texts.containsAll(List.of(
                ((android.widget.TextView) screen.findViewById(R.id.txt_dash_cam)).getText().toString(),
                ((android.widget.TextView) screen.findViewById(R.id.txt_album)).getText().toString(),
                ((android.widget.TextView) screen.findViewById(R.id.txt_me)).getText().toString())));
    }

    @Test
    public void requestComesBackOnTheMainThreadWithItsWhat() {
        List<String> seen = new ArrayList<>();
        // Adds custom=1 and cmd=3024 as query parameters to the base URL.
        Request<String> request = CCKit.getInstance().createRequest("http://192.168.1.254/?").add("custom", "1").add("cmd", 3024);
        CCKit.getInstance().queueCheck();
        CCKit.getInstance().addRequest(7, request, new OnResponseListener<String>() {
            public void onStart(int what) { }
            public void onSucceed(int what, Response<String> response) {
                // Records the what value, whether the callback ran on the main looper, and the
                // body; for example, 7 main followed by the reply XML.
                seen.add(what + (Looper.myLooper() == Looper.getMainLooper() ? " main " : " other ") + response.get());
            }
            public void onFailed(int what, Response<String> response) { seen.add("failed " + what); }
            public void onFinish(int what) { }
        });
        // Polls until some callback has recorded an entry, with 10000 as the limit. A failure
        // entry also ends the wait, but it fails the check below.
        assertTrue(Host.runUntil(() -> !seen.isEmpty(), 10000));
        assertTrue(seen.get(0), seen.get(0).startsWith("7 main ") && seen.get(0).contains("<Value>1</Value>"));
        // The device's command log must contain 3024, which shows the request reached it.
        assertTrue(StandIns.device().commands().contains("3024"));
    }
}
