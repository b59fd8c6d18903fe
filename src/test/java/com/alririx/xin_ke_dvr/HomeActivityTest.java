/*
 * Drives HomeActivity under Robolectric as the language screen opens it, against a card directory
 * and camera Device started through StandIns, with the host's Wi-Fi name and permissions set
 * through Host. Each test first calls openHome, or startCamera then enterHome, and these fill the
 * shared controller, home and device fields that later steps read. The tests check the commands
 * the Device recorded and the toasts, dialogs and started intents the shadows captured. Results
 * that appear later are polled with Host.runUntil under a time limit.
 */
package com.alririx.xin_ke_dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.module.files_manager.FilesManager;
import com.alririx.xin_ke_dvr.module.recording.ui.RecVideoPlayer;
import com.alririx.xin_ke_dvr.module.setting.LanguageSettings;
import com.alririx.xin_ke_dvr.module.setting.RecSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.Host;
import standin.StandIns;

/** HomeActivity as reached from the language screen, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Kept with its surrounding quotes, the form Android reports SSIDs in; tests that pass this
     * name get the clock sync, while another name gets the join-Wi-Fi dialog.
     */
    private static final String DVR_WIFI = "\"CAR_DVR_0001\"";
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private Device device;

    /** The user picks English in the language screen, which returns to HomeActivity. */
    private void openHome(String ssid) {
        startCamera();
        enterHome(ssid);
    }

    private void startCamera() {
        // Each run gets a fresh card directory under the temp dir, named with nanoTime so runs in
        // one JVM do not share files.
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "home-" + System.nanoTime())));
        device = StandIns.device();
    }

    private void enterHome(String ssid) {
        // Wi-Fi and permissions are set before any activity is built, so HomeActivity sees them
        // from its first lifecycle call.
        Host.joinWifi(ssid);
        Host.grantPermissions();
        LanguageSettings language = Robolectric.buildActivity(LanguageSettings.class).setup().get();
        // Called as a click handler with no view passed.
        language.setEnglish(null);
        // HomeActivity is built from the intent the language screen actually started, so any
        // extras it set reach HomeActivity as they would in the app.
        controller = Robolectric.buildActivity(HomeActivity.class, shadowOf(language).getNextStartedActivity()).setup();
        home = controller.get();
    }

    private void openHomeAfterClockSync() {
        openHome(DVR_WIFI);
        // The success toast marks the end of the clock sync; tests that count commands rely on
        // both sync commands having gone out by then.
        awaitToast(R.string.synchronizationTimeSuccess);
    }

    private void awaitToast(int text) {
        String s = home.getString(text);
        // Polls for up to 5000 ms until the latest toast's text equals the string; only the most
        // recent toast counts, not any earlier one.
        assertTrue("toast " + s, Host.runUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /**
     * Depth-first search for the first visible TextView (Button included, as it extends TextView)
     * whose text equals text; a view that is not VISIBLE hides its whole subtree, so GONE or
     * INVISIBLE branches are never matched.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private void click(int text) {
        View v = find(home.getWindow().getDecorView(), home.getString(text));
        // Fails when no visible view carries the label, or when performClick returns false because
        // no click listener handled it.
        assertTrue("button " + home.getString(text), v != null && v.performClick());
    }

    /** Shows the latest dialog's content is there and presses its button labelled text. */
    private void answerDialog(int content, int button) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(root, home.getString(content)) != null);
        // No null check here: a missing button throws NullPointerException instead of failing an
        // assertion.
        find(root, home.getString(button)).performClick();
    }

    private Intent awaitStarted() {
        // One-element array so the lambda can keep the intent it polled; getNextStartedActivity
        // consumes each intent, so the one seen must be stored, not fetched again.
        Intent[] started = new Intent[1];
        Host.runUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null, 5000);
        // Null when nothing started within 5000 ms; callers then fail with NullPointerException on
        // getComponent.
        return started[0];
    }

    @Test
    public void offWifiAsksToJoinAndOkOpensThePicker() {
        openHome("\"HomeNet\"");
        answerDialog(R.string.noDvrWifi, R.string.queding);
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(home).getNextStartedActivity().getAction());
        // No camera command goes out while the phone is on another network.
        assertTrue(device.commands().isEmpty());
        // back from the picker on the camera's Wi-Fi: the clock sync runs
        Host.joinWifi(DVR_WIFI);
        // The pause and resume replay the return from the picker; the resume is what makes the
        // clock sync run in this test.
        controller.pause().resume();
        awaitToast(R.string.synchronizationTimeSuccess);
        assertTrue(ShadowToast.showedToast(home.getString(R.string.wifiSuccess)));
    }

    @Test
    public void onTheCameraWifiTheClockIsSynced() {
        openHomeAfterClockSync();
        List<String> cmds = device.commands();
        // Exactly two commands: 3005 with the date as yyyy-MM-dd, then 3006 with the time as
        // HH:mm:ss, checked by shape only since the values come from the clock.
        assertEquals(2, cmds.size());
        assertTrue(cmds.get(0), cmds.get(0).matches("3005&str=\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(cmds.get(1), cmds.get(1).matches("3006&str=\\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void aRefusedDateStopsTheClockSync() {
        startCamera();
        // Refusing 3005 before the home screen opens makes the first sync command fail; only that
        // one command is recorded, so 3006 is never sent.
        device.refuse(3005, true);
        enterHome(DVR_WIFI);
        awaitToast(R.string.synchronizationTimeFail);
        assertEquals(1, device.commands().size());
    }

    @Test
    public void backFromAScreenThatStoppedRecordingOffersToRestartIt() {
        openHomeAfterClockSync();
        click(R.string.abe_home_files);
        assertEquals(FilesManager.class.getName(), awaitStarted().getComponent().getClassName());
        // The default 1 makes this fail if opening the files screen never wrote 0 to
        // automatic_rec.
        assertEquals(0, PreferenceUtil.getInt("automatic_rec", 1));
        // A full stop and restart cycle, as when the user comes back from the started screen.
        controller.pause().stop().restart().start().resume();
        answerDialog(R.string.isRecTip, R.string.queding);
        awaitToast(R.string.startRecSuccess);
        List<String> cmds = device.commands();
        // The last two commands are 3001&par=1 then 2001&par=1, in that order.
        assertEquals(Arrays.asList("3001&par=1", "2001&par=1"), cmds.subList(cmds.size() - 2, cmds.size()));
        assertTrue(device.isRecording());
        // Default 0 here, so the check passes only if the restart wrote 1.
        assertEquals(1, PreferenceUtil.getInt("automatic_rec", 0));
    }

    @Test
    public void audioButtonsFollowTheCameraOnlyOnStatus0() {
        openHomeAfterClockSync();
        View open = home.findViewById(R.id.daza_voice_open), close = home.findViewById(R.id.daza_voice_close);
        open.performClick();
        // After the success toast, the camera's audio is off, the two buttons have swapped and the
        // audio preference reads off.
        awaitToast(R.string.vioceCloseSuccess);
        assertFalse(device.audio());
        assertEquals(View.GONE, open.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("off", PreferenceUtil.getString("audio", "on"));
        // the camera refuses: nothing changes on the phone
        device.refuse(2007, true);
        close.performClick();
        awaitToast(R.string.vioceOpenFail);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("off", PreferenceUtil.getString("audio", "on"));
        assertFalse(device.audio());
    }

    @Test
    public void entriesOpenAfterTheCardCheck() {
        openHomeAfterClockSync();
        click(R.string.abe_home_settings);
        assertEquals(RecSetting.class.getName(), awaitStarted().getComponent().getClassName());
        click(R.string.abe_home_files);
        assertEquals(FilesManager.class.getName(), awaitStarted().getComponent().getClassName());
        click(R.string.abe_home_photo);
        Intent photo = awaitStarted();
        assertEquals(RecVideoPlayer.class.getName(), photo.getComponent().getClassName());
        assertEquals("photo", photo.getStringExtra("recOrPhoto"));
        assertEquals(Device.PHOTO, device.mode());
        click(R.string.abe_home_live_view);
        Intent video = awaitStarted();
        assertEquals(RecVideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals("video", video.getStringExtra("recOrPhoto"));
        List<String> cmds = device.commands();
        // subList(2, ...) skips the two clock sync commands; each of the first three entries sends
        // 3024 then 2001&par=0, the photo entry then adds 3001&par=0, and live view sends only
        // 3024.
        assertEquals(Arrays.asList("3024", "2001&par=0", "3024", "2001&par=0", "3024", "2001&par=0", "3001&par=0", "3024"),
                cmds.subList(2, cmds.size()));
    }

    @Test
    public void withoutACardNoEntryOpens() {
        openHomeAfterClockSync();
        // With the card removed, the settings entry ends at the noSDCard toast, opens nothing and
        // never sends 2001&par=0.
        device.setCardPresent(false);
        click(R.string.abe_home_settings);
        awaitToast(R.string.noSDCard);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(device.commands().contains("2001&par=0"));
    }

    /** Turns System.exit into an exception while body runs. */
    private static final class Exit extends SecurityException { }

    /**
     * Installs a SecurityManager whose permission checks allow everything but whose checkExit
     * throws Exit, so System.exit inside body unwinds back here instead of ending the JVM; the
     * previous manager is restored in finally even when body throws.
     */
    private static void trappingExit(Runnable body) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overloads are emptied so that only exit is blocked; the default
            // checks could otherwise refuse ordinary work in body or the restore in finally.
            @Override public void checkPermission(Permission p) { }
            @Override public void checkPermission(Permission p, Object context) { }
            @Override public void checkExit(int status) { throw new Exit(); }
        });
        try { body.run(); } finally { System.setSecurityManager(old); }
    }

    @Test
    public void backExitsOnlyOnASecondPressWithinTwoSeconds() {
        openHomeAfterClockSync();
        trappingExit(() -> {
            home.onBackPressed();
            // Clearing toasts makes the assertion below see only the toast from the late press.
            ShadowToast.reset();
            // 2100 ms is past the two-second window, so the next press counts as a first press
            // again.
            try { Thread.sleep(2100); } catch (InterruptedException e) { throw new RuntimeException(e); }
            home.onBackPressed(); // too late: only the warning again
            assertEquals(home.getString(R.string.zaiantuichu), ShadowToast.getTextOfLatestToast());
            try {
                // This press follows the previous one at once, inside the window, so it must call
                // System.exit, seen here as Exit.
                home.onBackPressed();
                fail("no exit");
            } catch (Exit expected) { }
        });
    }
}
