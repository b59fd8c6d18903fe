/*
 * Starts the app under Robolectric with a card directory, a camera Device and an update server
 * from StandIns, then checks what the application and its launcher activity do from the start.
 * setUp joins the camera network before every test. The launcher class is taken from the package's
 * launch intent, and later screens are built from the intents each activity records as started.
 * Results are read from the commands the Device records, shared preferences, and the toasts,
 * dialogs and receivers the shadows capture. Timed behaviour is waited for with Host.run or
 * Host.runUntil under a limit.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.CCkit.callback.ConnectionChangeReceiver;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressDialog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.Upgrade2;
import com.alririx.xin_ke_dvr.ccadk.helper.HomeWatcherReceiver;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.VLCApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Device;
import standin.Host;
import standin.StandIns;

/** The launcher's jobs, the Me tab and the app-wide receivers, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DVRActivityTest {

    /**
     * The Robolectric application, set in setUp; used as the context and cast to Application to
     * rerun onCreate and reach its shadow.
     */
    private Context app;
    private Device device;

    @Before
    public void setUp() {
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "card-" + System.nanoTime())));
        device = StandIns.device(); // no app catalogue unless a test sets one: the update server answers 404
        // Bare name here, unlike the quoted form used in HomeActivityTest.
        Host.joinWifi("CAR_DVR_0001");
        app = RuntimeEnvironment.getApplication();
    }

    // ---- app start ----

    @Test
    public void appStartSetsUpQueueImageLoaderAndTheStoredLocale() {
        // The default locale is process-wide, so it is saved and restored in finally to keep the
        // Traditional Chinese set below from reaching later tests.
        Locale before = Locale.getDefault();
        try {
            assertNotNull(VLCApplication.queue);
            assertTrue(ImageLoader.getInstance().isInited());
            // With no stored language the configured locale is Simplified Chinese.
            assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().locale);
            PreferenceUtil.commitString("language", "english");
            ((Application) app).onCreate(); // the next start reads the stored choice
            assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);
            PreferenceUtil.commitString("language", "german");
            ((Application) app).onCreate();
            assertEquals(Locale.GERMAN, app.getResources().getConfiguration().locale);
            // set_locale in the default preferences, given as a language tag, decides the result
            // even though language still holds german, and onCreate then also changes
            // Locale.getDefault().
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_locale", "zh-TW").commit();
            ((Application) app).onCreate();
            assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
            assertEquals(Locale.TRADITIONAL_CHINESE, app.getResources().getConfiguration().locale);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void wifiFamilyFromTheSsid() {
        Host.joinWifi("HomeNet");
        // The expected values for these three SSIDs are 0, 1 and 2, in that order.
        assertEquals(0, VLCApplication.getWifiFamily());
        Host.joinWifi("DAZA DVR_7");
        assertEquals(1, VLCApplication.getWifiFamily());
        Host.joinWifi("CAR_DVR_0001");
        assertEquals(2, VLCApplication.getWifiFamily());
        // networkId reads 1 after Host joined the camera network.
        assertEquals(1, VLCApplication.networkId);
    }

    // ---- app update check ----

    @Test
    public void differingVersionOfTheAppsEntryOpensUpgrade2() throws Exception {
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // Appending .1 to the installed versionName always gives a differing version.
        catalogue("200", "ok", comparedEntryName(), version + ".1");
        Activity dvr = launch();
        // peekNextStartedActivity waits without consuming, so the intent is still there for
        // getNextStartedActivity below.
        assertTrue(Host.runUntil(() -> shadowOf(dvr).peekNextStartedActivity() != null, 10000));
        Intent upgrade = shadowOf(dvr).getNextStartedActivity();
        assertEquals(Upgrade2.class.getName(), upgrade.getComponent().getClassName());
        // Opening Upgrade2 from the captured intent checks that the screen shows the update tip.
        assertTrue(Host.visibleTexts(open(upgrade)).contains(app.getString(R.string.s1_app_update_tip)));
    }

    @Test
    public void catalogueWithoutTheAppsEntryOpensNothing() throws Exception {
        catalogue("200", "ok", "Other app", "9.9");
        Activity dvr = launch();
        // Waits for the single catalogue request, then 1000 ms more so that any late start or
        // toast would show up before the null checks.
        assertTrue(Host.runUntil(() -> StandIns.updateServer().requests().size() == 1, 10000));
        Host.run(1000);
        assertNull(shadowOf(dvr).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeOtherThan200ShowsTheServersMessage() throws Exception {
        catalogue("500", "Server busy", "Other app", "9.9");
        launch();
        // With any code but 200 the message field becomes the toast text.
        assertTrue(Host.runUntil(() -> "Server busy".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void failedRequestShowsNetworkError() { // no catalogue set: the update server answers 404
        Activity dvr = launch();
        assertTrue(Host.runUntil(() -> dvr.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    // ---- tabs behind the permission check, results from Me ----

    @Test
    public void grantedTabsOpenTheirScreens() {
        // Granting first makes each tap start its screen directly; without it the tap raises the
        // permission prompt, as in the next test.
        Host.grantPermissions();
        Activity dvr = launch();
        ShadowActivity.IntentForResult dash = tap(dvr, R.id.txt_dash_cam);
        assertEquals(AddDeviceActivity.class.getName(), dash.intent.getComponent().getClassName());
        assertEquals("video", dash.intent.getStringExtra("recOrPhoto"));
        // Request codes 1, 2 and 3 belong to dash cam, album and Me;
        // meTabBarReturnsItsChoiceToTheLauncher relies on the Me screen returning these same
        // numbers.
        assertEquals(1, dash.requestCode);
        ShadowActivity.IntentForResult album = tap(dvr, R.id.txt_album);
        assertEquals(LocalActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(2, album.requestCode);
        ShadowActivity.IntentForResult me = tap(dvr, R.id.txt_me);
        assertEquals(MeActivity.class.getName(), me.intent.getComponent().getClassName());
        assertEquals(3, me.requestCode);
    }

    @Test
    public void refusedPermissionLeavesTheUserWhereTheyAreAndGrantedOpens() {
        Activity dvr = launch();
        // Deny, then grant, on the same launcher: the first answer starts nothing, the second
        // starts AddDeviceActivity.
        answerPermissions(dvr, R.id.txt_dash_cam, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(dvr).getNextStartedActivityForResult());
        answerPermissions(dvr, R.id.txt_dash_cam, PackageManager.PERMISSION_GRANTED);
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(dvr).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void meTabBarReturnsItsChoiceToTheLauncher() {
        Host.grantPermissions();
        Activity dvr = launch();
        Intent toMe = tap(dvr, R.id.txt_me).intent;
        Activity me = open(toMe);
        // Tapping Me on the Me screen leaves it open; tapping Home finishes it with
        // RESULT_CANCELED.
        me.findViewById(R.id.txt_me).performClick();
        assertFalse(me.isFinishing());
        me.findViewById(R.id.txt_home).performClick();
        assertTrue(me.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(me).getResultCode());
        // Each pair is a tab id and the result code the Me screen returns for it, which is also
        // the request code the launcher uses when it opens that tab.
        int[][] tabs = {{R.id.txt_dash_cam, 1}, {R.id.txt_album, 2}};
        Class<?>[] opened = {AddDeviceActivity.class, LocalActivity.class};
        for (int i = 0; i < 2; i++) {
            me = open(toMe);
            me.findViewById(tabs[i][0]).performClick();
            assertTrue(me.isFinishing());
            assertEquals(tabs[i][1], shadowOf(me).getResultCode());
            // Delivers the Me screen's result code to the launcher's onActivityResult against the
            // original intent, and the launcher then starts the matching screen.
            shadowOf(dvr).receiveResult(toMe, tabs[i][1], null);
            ShadowActivity.IntentForResult next = shadowOf(dvr).getNextStartedActivityForResult();
            assertEquals(opened[i].getName(), next.intent.getComponent().getClassName());
            assertEquals(tabs[i][1], next.requestCode);
        }
    }

    // ---- Me ----

    @Test
    public void meShowsCacheSizeAndClearsItAfterConfirm() throws Exception {
        File junk = cacheFile();
        Activity me = openMe();
        TextView size = me.findViewById(R.id.tv_cache_size);
        // cacheFile wrote 3 * 512 * 1024 = 1572864 bytes; divided by 1024 * 1024 that is 1.5,
        // shown with two decimals as 1.50MB.
        assertEquals("1.50MB", size.getText().toString());
        Dialog confirm = clearCacheDialog(me);
        confirm.findViewById(R.id.btn_right).performClick();
        assertFalse(confirm.isShowing());
        // By the time the click returns, the progress dialog is the latest dialog and already
        // closed, and the size reads 0.00MB.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog);
        assertEquals(app.getString(R.string.processing), ((TextView) progress.findViewById(R.id.tv_msg)).getText().toString());
        assertFalse(progress.isShowing());
        assertEquals("0.00MB", size.getText().toString());
        assertFalse(junk.exists());
    }

    @Test
    public void clearCacheCancelOnlyClosesTheDialog() throws Exception {
        File junk = cacheFile();
        Activity me = openMe();
        Dialog confirm = clearCacheDialog(me);
        // Cancel on btn_left only dismisses: the task stays in front, the screen stays open, the
        // file remains and the size is unchanged.
        confirm.findViewById(R.id.btn_left).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(shadowOf(me).isTaskMovedToBack());
        assertFalse(me.isFinishing());
        assertTrue(junk.exists());
        assertEquals("1.50MB", ((TextView) me.findViewById(R.id.tv_cache_size)).getText().toString());
    }

    @Test
    public void helpTopicsOpenTheirDescriptionPages() {
        Activity me = openMe();
        me.findViewById(R.id.layout_common_setting).performClick();
        Activity help = open(shadowOf(me).getNextStartedActivity());
        // Each row holds the button id, the type extra expected on the started page, and the title
        // string that page must show.
        int[][] topics = {{R.id.txt_foremost, DescriptionActivity.TYPE_FOREMOST, R.string.qa_foremost},
                {R.id.txt_attention, DescriptionActivity.TYPE_ATTENTION, R.string.qa_attention},
                {R.id.txt_problem, DescriptionActivity.TYPE_PROBLEM, R.string.qa_problem}};
        for (int[] t : topics) {
            help.findViewById(t[0]).performClick();
            Intent page = shadowOf(help).getNextStartedActivity();
            assertEquals(DescriptionActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(t[1], page.getIntExtra("type", -1));
            Activity description = open(page);
            assertEquals(app.getString(t[2]), ((TextView) description.findViewById(R.id.toolbar_title)).getText().toString());
        }
        Activity use = open(new Intent(app, DescriptionActivity.class).putExtra("type", DescriptionActivity.TYPE_USE)); // no page of its own
        // TYPE_USE shows the foremost title.
        assertEquals(app.getString(R.string.qa_foremost), ((TextView) use.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void aboutShowsAppNameAndVersion() throws Exception {
        Activity me = openMe();
        me.findViewById(R.id.layout_about).performClick();
        Activity about = open(shadowOf(me).getNextStartedActivity());
        assertEquals(AboutActivity.class, about.getClass());
        List<String> texts = Host.visibleTexts(about);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.app_name)));
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // s1_about_version is a format string filled with the installed versionName.
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.s1_about_version, version)));
    }

    // ---- background recording (the app's timer is a java.util.Timer: real time) ----

    @Test
    public void backgroundRecordingStartsTenSecondsAfterTheLastScreenStopsUnlessTheAppReturns() {
        // The controller is kept so the test can drive the launcher's lifecycle by hand.
        ActivityController<? extends Activity> dvr = launchController();
        dvr.pause().stop();
        // 2000 ms is well inside the 10-second delay.
        Host.run(2000);
        dvr.restart().resume(); // back within 10 s: the job is cancelled
        // Coming back started nothing.
        assertNull(shadowOf(dvr.get()).getNextStartedActivity());
        dvr.pause().stop();
        long stopped = System.currentTimeMillis();
        // The job from the second stop must send 2001&par=1 within 16000 ms, and no sooner than
        // 10000 ms after that stop.
        assertTrue(Host.runUntil(() -> device.commands().contains("2001&par=1"), 16000));
        assertTrue(System.currentTimeMillis() - stopped >= 10000);
        assertEquals(1, Collections.frequency(device.commands(), "3001&par=1")); // the first job never ran
        // The mode command 3001&par=1 goes out before the record command 2001&par=1.
        assertTrue(device.commands().indexOf("3001&par=1") < device.commands().indexOf("2001&par=1"));
        assertTrue(device.isRecording());
        assertEquals(Device.VIDEO, device.mode());
        assertEquals(1, PreferenceUtil.getInt("backstage_rec", 0));
        // automatic_rec turns to 1 only some time after recording starts, so it is polled.
        assertTrue(Host.runUntil(() -> PreferenceUtil.getInt("automatic_rec", 0) == 1, 5000));
        PreferenceUtil.commitBoolean("isRecVideoPlayer", false); // the last screen was not the player (settings clear it)
        // After a background recording with isRecVideoPlayer false, restarting makes the
        // application itself start DVRActivity, which from a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK.
        dvr.restart();
        Intent reopen = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(DVRActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ---- losing the camera's Wi-Fi ----

    @Test
    public void wifiOffShowsLostConnectionAndUnwindsToTheLauncher() {
        Host.grantPermissions();
        Activity dvr = launch();
        // Launcher, Me and help are stacked before Wi-Fi turns off, so the dialog's button can be
        // seen to finish the two screens above the launcher but not the launcher.
        Activity me = open(tap(dvr, R.id.txt_me).intent);
        me.findViewById(R.id.layout_common_setting).performClick();
        Activity help = open(shadowOf(me).getNextStartedActivity());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // Idling the main looper delivers the broadcast to the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog lost = lostConnectionDialog();
        lost.findViewById(R.id.btn_right).performClick();
        assertTrue(help.isFinishing());
        assertTrue(me.isFinishing());
        assertFalse(dvr.isFinishing());
    }

    @Test
    public void joiningAnotherNetworkShowsLostConnection() {
        launch();
        Host.joinWifi("HomeNet");
        // A connected Wi-Fi NetworkInfo, sent after joinWifi switched to a network that is not the
        // camera's, is enough to bring up the dialog.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
        lostConnectionDialog();
    }

    // ---- licence check ----

    @Test
    public void licenceCheckRunsOnlyWhenStoredIllegalAndNeverPasses() {
        // The legal flag in myPref drives the check: when it is absent nothing is registered, and
        // a stored false registers ConnectionChangeReceiver at the next launch.
        SharedPreferences pref = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        launch();
        assertFalse(licenceReceiverRegistered()); // legal unset: no check
        pref.edit().putBoolean("legal", false).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)); // the check goes out at once
        Activity dvr = launch();
        assertTrue(licenceReceiverRegistered());
        Host.run(3000); // the licence host is refused
        // After the refused request legal stays false and preLegal becomes true, with no dialog
        // shown and the launcher left open.
        assertFalse(pref.getBoolean("legal", true));
        assertTrue(pref.getBoolean("preLegal", false));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(dvr.isFinishing());
    }

    // ---- Home key and screen off ----

    @Test
    public void homeKeyAndScreenOffReachHomeWatcherWhichReleasesTheCameraFromItsScreens() {
        Host.grantPermissions();
        Activity dvr = launch();
        Activity me = open(tap(dvr, R.id.txt_me).intent);
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
        for (Intent i : new Intent[]{home, off}) {
            // Both the homekey close-system-dialogs broadcast and screen off have a
            // HomeWatcherReceiver registered.
            assertTrue(shadowOf((Application) app).getReceiversForIntent(i).stream().anyMatch(r -> r instanceof HomeWatcherReceiver));
        }
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("ssid", "CAR_DVR_0001").commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(home); // the Me screen is not a camera screen: nothing happens
        Host.run(1000);
        assertFalse(device.commands().contains("3036"));
        assertFalse(me.isFinishing());

        // DeviceInfoActivity opened on top of Me is a screen the receiver acts on, unlike Me
        // above.
        Activity info = open(new Intent(app, com.alririx.xin_ke_dvr.module.setting.DeviceInfoActivity.class));
        Intent wifiOff = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        app.sendBroadcast(off);
        app.sendBroadcast(wifiOff); // the camera's Wi-Fi goes while 3036 is on its way
        // Screen off leads to 3036 being sent; the screens above the launcher, Me included, are
        // finished while the launcher stays.
        assertTrue(Host.runUntil(() -> device.commands().contains("3036"), 10000));
        assertTrue(info.isFinishing());
        assertTrue(me.isFinishing());
        assertFalse(dvr.isFinishing());
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000)); // the end of 3036 closes the Wi-Fi loss dialog
        app.sendBroadcast(wifiOff); // a later loss says so again, on the launcher
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog's context wraps the activity it was shown on, so its base context being the
        // launcher shows the later loss dialog is shown on DVRActivity.
        assertEquals(dvr, ((ContextWrapper) lostConnectionDialog().getContext()).getBaseContext());
    }

    // ---- helpers ----

    private ActivityController<? extends Activity> launchController() {
        // The launch intent names the launcher activity, so tests build it without naming its
        // class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(classOf(launch), launch).setup();
    }

    private Activity launch() {
        return launchController().get();
    }

    private Activity open(Intent intent) {
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    private Activity openMe() {
        Host.grantPermissions();
        return open(tap(launch(), R.id.txt_me).intent);
    }

    /**
     * Turns an intent's component class name into the activity class to build; a missing class
     * fails the test as AssertionError.
     */
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks the view and returns the activity it started for result; fails if the click started
     * nothing for result.
     */
    private static ShadowActivity.IntentForResult tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(next);
        return next;
    }

    /** Taps the tab; the system's permission prompt opens and the user answers it for every permission. */
    private static void answerPermissions(Activity activity, int tab, int answer) {
        activity.findViewById(tab).performClick();
        // Idling lets the permission request run before the request and prompt intent are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
        // One result per requested permission, all set to the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        // Sends the result back in the form the platform's permission prompt returns, with the
        // names and results extras, so the activity receives it as a permission answer.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the update server's catalogue JSON: code, message and a data array with one entry of
     * name and app_version, all as strings.
     */
    private static void catalogue(String code, String message, String name, String version) throws Exception {
        StandIns.updateServer().setAppCatalogue(new JSONObject().put("code", code).put("message", message)
                .put("data", new JSONArray().put(new JSONObject().put("name", name).put("app_version", version))).toString());
    }

    /** The entry name DVRActivity compares, read from its source so that no test writes it. */
    private static String comparedEntryName() throws Exception {
        // The relative path is resolved against the working directory, so the test must run from
        // the module directory.
        String source = Files.readString(Paths.get("src/main/java/com/alririx/xin_ke_dvr/ccadk/dvr/DVRActivity.java"));
        // Takes the first string literal passed to name.equals in that source.
        Matcher m = Pattern.compile("name\\.equals\\(\"([^\"]+)\"\\)").matcher(source);
        assertTrue(m.find());
        return m.group(1);
    }

    private File cacheFile() throws Exception {
        File f = new File(app.getCacheDir(), "junk.bin");
        // 3 * 512 * 1024 = 1572864 bytes, which is 1.5 MB at 1024 * 1024 bytes per MB.
        Files.write(f.toPath(), new byte[3 * 512 * 1024]);
        return f;
    }

    private Dialog clearCacheDialog(Activity me) {
        // The layout_help row brings up the confirm dialog, checked by its message before it is
        // returned.
        me.findViewById(R.id.layout_help).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.clear_cache_confirm), ((TextView) d.findViewById(R.id.txt_msg)).getText().toString());
        return d;
    }

    /**
     * Returns the latest dialog after checking that it is showing the lost connection message; any
     * other latest dialog fails the test.
     */
    private Dialog lostConnectionDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.lost_connection), ((TextView) d.findViewById(R.id.txt_msg)).getText().toString());
        return d;
    }

    /**
     * A ConnectionChangeReceiver registered for CONNECTIVITY_ACTION marks that the licence check
     * is active.
     */
    private boolean licenceReceiverRegistered() {
        return shadowOf((Application) app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .stream().anyMatch(r -> r instanceof ConnectionChangeReceiver);
    }
}
