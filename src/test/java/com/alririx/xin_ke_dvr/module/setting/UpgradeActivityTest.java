/*
 * Walks the firmware upgrade screen through its whole flow: asking for a network, reading the
 * update server's catalogue, downloading, rejoining the camera's Wi-Fi, uploading and flashing.
 * Setup opens RecSetting, taps the OTA row and builds UpgradeActivity from the started intent,
 * then waits for the 8004 query that fills the version label. askServer and panel act as the user
 * answering dialogs and returning from the system connectivity panel. until steps the main looper
 * in 100 ms slices and, through watchBar, records every text of the progress dialog into steps,
 * which percents and assertSteps read afterwards. serve and entry build the catalogue JSON and the
 * image the server returns.
 */
package com.alririx.xin_ke_dvr.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressbarDialog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.dvr.DVRActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.VLCApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Device;
import standin.Host;
import standin.StandIns;
import standin.UpdateServer;

/** Firmware upgrade from settings, against the camera stand-in and the update-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    /**
     * IMAGE is both the path named in each entry's app_path and where serve stores the image on
     * the server.
     */
    private static final String CAMERA = "CAR_DVR_0001", HOME = "HOME_WIFI", VERSION = "DVR_V1.5", IMAGE = "/fw/next.bin";
    private Context app;
    private Device device;
    private UpdateServer server;
    private RecSetting settings;
    private UpgradeActivity screen;
    private final List<String> steps = new ArrayList<>(); // every text of the progress bar, in order
    /**
     * The progress dialog's text view, captured once by watchBar.
     */
    private TextView bar;

    @Before
    public void openFromSettings() {
        app = RuntimeEnvironment.getApplication();
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "ota-" + System.nanoTime())));
        device = StandIns.device();
        server = StandIns.updateServer();
        device.setFirmwareVersion(VERSION);
        Host.grantPermissions();
        Host.joinWifi(CAMERA);
        // the camera's Wi-Fi name as AddDeviceActivity saves it when the live view connects
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("ssid", VLCApplication.getWifiName()).commit();
        settings = Robolectric.buildActivity(RecSetting.class).setup().get();
        settings.findViewById(R.id.layout_ota).performClick();
        screen = Robolectric.buildActivity(UpgradeActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The screen asks for the version with 8004, then shows the camera's firmware version
        // unchanged.
        assertTrue(until(() -> device.commands().contains("8004")));
        assertEquals(VERSION, ((TextView) screen.findViewById(R.id.tv_ver)).getText().toString());
    }

    @Test
    public void upgradeFlashesTheServersFirmwareAndReturnsToTheMainScreen() throws Exception {
        // Version 1.6 is newer than the device's 1.5; the image starts with DVR_V1.6, the version
        // the device must report after flashing.
        serve("1.6", "DVR_V1.6\n");
        askServer();
        assertEquals(app.getString(R.string.firmware_latest, "1.6"), dialogText());
        click(R.id.btn_right);
        // Request code 8 with the camera's SSID: the user rejoins the camera after the download.
        panel(8, CAMERA);
        assertTrue(until(() -> app.getString(R.string.upgrade_suc).equals(dialogText())));
        // The bar must pass through download, upload and upgrade, in that order.
        assertSteps(R.string.downloading_firmware, R.string.uploading_firmware, R.string.upgrading);
        // The image is uploaded as FW96655A.bin and 3013 follows.
        assertTrue(device.commands().containsAll(List.of("upload&file=FW96655A.bin", "3013")));
        assertEquals("DVR_V1.6", device.firmwareVersion());
        // The downloaded copy is deleted after a successful upgrade.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DVRbin/FW96655A.bin").exists());
        click(R.id.btn_right);
        // OK on the success dialog closes settings and starts DVRActivity.
        assertTrue(settings.isFinishing());
        assertEquals(DVRActivity.class.getName(), shadowOf(screen).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverVersionEqualToTheDevicesTailIsAlreadyLatest() throws Exception {
        // 1.5 equals the tail of DVR_V1.5, so no image is served.
        serve("1.5", null);
        askServer();
        assertEquals("已经是最新的固件", ShadowToast.getTextOfLatestToast());
        panel(8, CAMERA);
        // After 1.5 s only the catalogue request was made: nothing was downloaded, uploaded or
        // flashed.
        Host.run(1500);
        assertEquals(1, server.requests().size());
        assertFalse(device.commands().stream().anyMatch(c -> c.startsWith("upload") || c.equals("3013")));
    }

    @Test
    public void versionIsComparedInFullIgnoringCaseForTheAppsEntryOnly() throws Exception {
        // Two entries: one whose name extends the app's entry name, offering 9.9, which must be
        // ignored; and the exact name with dvr_v1.5, which equals DVR_V1.5 ignoring case.
        server.setFirmwareCatalogue(String.format("{\"code\":\"200\",\"data\":[%s,%s]}", entry(entryName() + " 2", "9.9"), entry(entryName(), "dvr_v1.5")));
        askServer();
        assertEquals(app.getString(R.string.firmware_latest_already), dialogText());
        click(R.id.btn_right);
        panel(8, CAMERA);
        assertEquals(1, server.requests().size());
    }

    @Test
    public void catalogueWithoutTheAppsEntryEndsTheCheckAndReconnects() throws Exception {
        // Only the extended name is listed, so the check ends with the lianjieshibai toast and the
        // reconnect panel.
        server.setFirmwareCatalogue(String.format("{\"code\":\"200\",\"data\":[%s]}", entry(entryName() + " 2", "9.9")));
        askServer();
        assertEquals(app.getString(R.string.lianjieshibai), ShadowToast.getTextOfLatestToast());
        panel(8, CAMERA);
        assertEquals(1, server.requests().size());
    }

    @Test
    public void failedDownloadEndsAsAFailedUpgradeWithoutUploading() throws Exception {
        serve("1.6", null); // the catalogue names an image the server does not have
        askServer();
        click(R.id.btn_right);
        assertTrue(until(() -> app.getString(R.string.upgrade_fail).equals(dialogText())));
        // The progress bar is gone once the failure shows.
        assertFalse(bar.isShown());
        assertFalse(device.commands().stream().anyMatch(c -> c.startsWith("upload") || c.equals("3013")));
    }

    @Test
    public void firmwareFileGoneBeforeTheUploadFailsWithoutFlashing() throws Exception {
        serve("1.6", "DVR_V1.6\n");
        askServer();
        click(R.id.btn_right);
        File image = new File(Environment.getExternalStorageDirectory(), "DVRbin/FW96655A.bin");
        // The download is complete when the file has the full length: first line plus body.
        assertTrue(until(() -> image.length() == "DVR_V1.6\nfirmware image body".length())); // downloaded
        // Deleting the image before the user rejoins the camera leaves nothing to upload.
        assertTrue(image.delete());
        panel(8, CAMERA);
        assertTrue(until(() -> app.getString(R.string.upgrade_fail).equals(dialogText())));
        assertFalse(device.commands().contains("3013"));
        assertEquals(VERSION, device.firmwareVersion());
    }

    @Test
    public void cameraThatRefusesTheImageEndsAsAFailedUpgrade() throws Exception {
        // Without a card the camera refuses the image: 3013 is still sent but the version stays.
        device.setCardPresent(false);
        serve("1.6", "DVR_V1.6\n");
        askServer();
        click(R.id.btn_right);
        panel(8, CAMERA);
        assertTrue(until(() -> app.getString(R.string.upgrade_fail).equals(dialogText())));
        assertTrue(device.commands().contains("3013"));
        assertEquals(VERSION, device.firmwareVersion());
    }

    @Test
    public void failedUploadEndsAsAFailedUpgrade() throws Exception {
        serve("1.6", "DVR_V1.6\n");
        askServer();
        click(R.id.btn_right);
        // the phone is back on the camera's Wi-Fi (its old connections gone with the switch), but the camera is off
        CCKit.getInstance().getOkHttpClient().connectionPool().evictAll();
        // The camera is off, so the upload cannot connect.
        device.switchOn(false);
        panel(8, CAMERA);
        assertTrue(until(() -> app.getString(R.string.upgrade_fail).equals(dialogText())));
        assertFalse(bar.isShown());
        // The upgrading stage never shows when the upload fails.
        assertTrue(percents(R.string.upgrading).isEmpty());
        assertEquals(VERSION, device.firmwareVersion());
        click(R.id.btn_right);
        assertEquals(DVRActivity.class.getName(), shadowOf(screen).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upgradeCountsUpOneASecondAndFailsWhenTheDeviceNeverConfirms() throws Exception {
        serve("1.6", "DVR_V1.6\n");
        askServer();
        click(R.id.btn_right);
        panel(8, CAMERA);
        // The upload runs off the main thread, so real time is polled, up to 20 s, until its
        // request appears.
        shadowOf(Looper.getMainLooper()).idle(); // the broadcasts arrive: the upload starts
        for (long end = System.currentTimeMillis() + 20_000; !device.commands().contains("upload&file=FW96655A.bin"); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
        synchronized (device) { // the device is busy flashing and does not answer 3013
            // Each step advances the app clock one second, up to 600 steps, until the failure
            // dialog shows.
            for (int i = 0; i < 600 && !app.getString(R.string.upgrade_fail).equals(dialogText()); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(10);
            }
        }
        assertEquals(app.getString(R.string.upgrade_fail), dialogText());
        List<Integer> expected = new ArrayList<>();
        for (int p = 0; p <= 99; p++) expected.add(p);
        // The upgrading stage counts 0 to 99, one per second, before failing.
        assertEquals(expected, percents(R.string.upgrading));
        // the late answer to 3013 still starts the success countdown: let it run out here, not in the next test
        for (long end = System.currentTimeMillis() + 20_000; CCKit.getInstance().getOkHttpClient().dispatcher().runningCallsCount() > 0
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        // Advancing 30 s lets the countdown started by the late 3013 answer finish within this
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    // ---- the user, the network and the screen ----

    /** The user taps Upgrade and OK, leaves the camera's Wi-Fi in the connectivity panel; the server's answer arrives. */
    private void askServer() {
        screen.findViewById(R.id.layout_upgrade).performClick();
        // The first dialog asks for a network; OK opens panel 6, where the user joins the home
        // Wi-Fi.
        assertEquals(app.getString(R.string.upgrade_need_network), dialogText());
        click(R.id.btn_right);
        panel(6, HOME);
        assertTrue(until(() -> !server.requests().isEmpty() && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof CustomProgressDialog && d.isShowing()))); // "processing" ends with the answer
    }

    /** The app opened the connectivity panel; the user joins ssid there and comes back; then the system reports the network. */
    private void panel(int request, String ssid) {
        // A one-element array lets the lambda hand back the intent it found.
        IntentForResult[] started = new IntentForResult[1];
        // Request code -1 marks a plain startActivity, so those are skipped until a request for a
        // result appears.
        assertTrue(until(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null && started[0].requestCode != -1));
        assertEquals(request, started[0].requestCode);
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, started[0].intent.getAction());
        Host.joinWifi(ssid);
        // The panel returns RESULT_CANCELED, as the system panel does when the user leaves it.
        shadowOf(screen).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
        // A connected Wi-Fi network is set as active and both broadcasts are sent, so the app's
        // receivers see the network change.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION})
            app.sendBroadcast(new Intent(action).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** Runs the app (its clock 10x as fast as real time) until done, at most 30 s; records the progress bar's texts. */
    private boolean until(BooleanSupplier done) {
        // Each pass advances the app 100 ms and sleeps 10 ms of real time, giving the roughly 10x
        // clock.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            // watchBar runs before and after each idle so a newly shown bar is attached before its
            // text changes further.
            watchBar();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            watchBar();
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    private void watchBar() {
        // Returns once the bar is attached, so only the first progress dialog is tracked.
        if (bar != null) return;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof CustomProgressbarDialog) {
            bar = d.findViewById(R.id.txt_msg);
            steps.add(bar.getText().toString());
            bar.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void afterTextChanged(Editable s) {
                    // Only texts differing from the last recorded one are added, so setting the
                    // same text twice records it once.
                    if (!s.toString().equals(steps.get(steps.size() - 1))) steps.add(s.toString());
                }
            });
        }
    }

    /** The percentages the bar showed with the text format (one %d), in order. */
    private List<Integer> percents(int format) {
        // The prefix is the format up to %d; for a format "X %d" it is "X ".
        String prefix = app.getString(format).substring(0, app.getString(format).indexOf("%d"));
        List<Integer> out = new ArrayList<>();
        // The digits after the prefix are parsed and any other characters are stripped.
        for (String s : steps) if (s.startsWith(prefix)) out.add(Integer.parseInt(s.substring(prefix.length()).replaceAll("\\D", "")));
        return out;
    }

    /** The bar went through every stage, in this order, each stage counting up. */
    private void assertSteps(int... formats) {
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < formats.length; i++) {
            List<Integer> p = percents(formats[i]);
            assertFalse(steps.toString(), p.isEmpty());
            for (int k = 1; k < p.size(); k++) assertTrue(steps.toString(), p.get(k - 1) <= p.get(k));
            // The stage's first recorded text must come after the previous stage's first text in
            // steps.
            all.add(steps.indexOf(app.getString(formats[i], p.get(0))));
            if (i > 0) assertTrue(steps.toString(), all.get(i - 1) < all.get(i));
        }
    }

    private String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is a CustomAlertDialog that is showing.
        return d instanceof CustomAlertDialog && d.isShowing() ? ((TextView) d.findViewById(R.id.txt_msg)).getText().toString() : null;
    }

    private void click(int button) {
        // Clicks the button with this id in the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    // ---- the update server's catalogue, from this test's own values ----

    private void serve(String version, String firstLine) throws Exception {
        // A catalogue with code "200" and one entry under the app's name.
        server.setFirmwareCatalogue("{\"code\":\"200\",\"data\":[" + entry(entryName(), version) + "]}");
        // With a null first line no image is stored, so the download fails.
        if (firstLine != null) server.putFile(IMAGE, (firstLine + "firmware image body").getBytes(StandardCharsets.US_ASCII));
    }

    private static String entry(String name, String version) {
        return String.format("{\"name\":\"%s\",\"app_version\":\"%s\",\"app_path\":\"http://203.0.113.10%s\"}", name, version, IMAGE);
    }

    /** The catalogue entry name the app looks for, read from the app's own source (the tests write no product name). */
    private static String entryName() throws Exception {
        // The name is taken from the first .name.equals("...") in UpgradeActivity's source,
        // resolved against the working directory; the test fails if there is no match.
        Matcher m = Pattern.compile("\\.name\\.equals\\(\"([^\"]+)\"\\)").matcher(
                Files.readString(Paths.get("src/main/java/com/alririx/xin_ke_dvr/module/setting/UpgradeActivity.java")));
        assertTrue(m.find());
        return m.group(1);
    }
}
