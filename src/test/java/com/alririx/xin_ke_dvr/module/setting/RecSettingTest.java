/*
 * Drives the recording-settings screen and its child screens under Robolectric against the Device
 * and Host from StandIns. After each user action it checks three things: the commands the camera
 * logged, the values it now holds, and what the app stored in preferences and shows. setUp gives
 * each test a fresh card directory, the camera's Wi-Fi and permissions. Each test then opens
 * RecSetting through open() and taps views found by id or by visible text. Child screens are built
 * from the intent RecSetting started, using follow(), which pauses and stops the shared `rec`
 * controller; back() finishes the child and resumes `rec`, so the two are used in pairs.
 * Asynchronous replies are awaited by polling Host.runUntil or awaitToast.
 */
package com.alririx.xin_ke_dvr.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.HomeActivity;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standin.Device;
import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RecSettingTest {
    /**
     * The camera whose commands() log and setting(n) values the assertions read.
     */
    private Device device;
    /**
     * Controller of the RecSetting opened last; follow() and back() move its lifecycle so the
     * settings screen is paused while a child screen is in front and resumed when it returns.
     */
    private ActivityController<RecSetting> rec;

    @Before
    public void setUp() {
        // A new card directory per test, named with nanoTime, keeps files from earlier tests out
        // of device.files() and DVRbin.
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "settings-card-" + System.nanoTime())));
        device = StandIns.device();
        // Wi-Fi and permissions are set before any screen opens, because open() runs the whole
        // setup lifecycle in one go.
        Host.joinWifi("CAR_DVR_0001");
        Host.grantPermissions();
    }

    // ---- the jobs ----

    @Test
    public void enterDrawsFromPreferencesSends8014AndMakesDvrbin() {
        // DVRbin is removed first so that the final isDirectory assertion shows that opening the
        // screen created it.
        File bin = new File(Environment.getExternalStorageDirectory(), "DVRbin");
        bin.delete();
        // The values differ from what the screen shows when nothing is stored, so each assertion
        // proves it came from preferences. For example, voice_btn "on" is the only true switch,
        // and subsection "2" selects the threeMinutes label.
        for (String[] kv : new String[][]{{"audio", "off"}, {"hdrStatus", "off"}, {"voice_btn", "on"}, {"automatic", "off"},
                {"picture", "720"}, {"subsection", "2"}, {"gravity", "gao"}}) PreferenceUtil.commitString(kv[0], kv[1]);
        // The two page sizes are stored as ints, not strings; 15 and 40 should move the check
        // marks away from iv_v10.
        PreferenceUtil.commitInt("video_number", 15);
        PreferenceUtil.commitInt("photo_number", 40);
        RecSetting a = open();
        // 8014 is sent asynchronously, so this polls for up to 5 s before the views are checked.
        assertTrue(Host.runUntil(() -> device.commands().contains("8014"), 5000));
        // The switch order is audio, HDR, voice, auto, as switches() reads them.
        assertEquals(Arrays.asList(false, false, true, false), switches(a));
        assertEquals(Arrays.asList("1280*720p", a.getString(R.string.threeMinutes), a.getString(R.string.gaolinmin)), labels(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_v15).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_p40).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_v10).getVisibility());
        assertTrue(bin.isDirectory());
    }

    @Test
    public void switchesSendTheirCommandsAndChangeOnSuccess() {
        // The taps run in order, and each waits for its toast so the next tap starts from the
        // changed state. Audio goes off and then on again, so it ends true, while HDR and voice
        // end false.
        RecSetting a = open();
        tap(a.findViewById(R.id.audio_btn));
        awaitToast(a, R.string.vioceCloseSuccess);
        tap(a.findViewById(R.id.audio_btn));
        awaitToast(a, R.string.vioceOpenSuccess);
        tap(a.findViewById(R.id.hdr_btn));
        awaitToast(a, R.string.hdrCloseSuccess);
        tap(a.findViewById(R.id.voice_btn));
        awaitToast(a, R.string.speechCloseSuccess);
        // There is no toast wait for the auto switch; its 8016 command is checked in the command
        // log below.
        tap(a.findViewById(R.id.auto_btn));
        assertTrue(device.commands().containsAll(Arrays.asList("2007&par=0", "2007&par=1", "2004&par=0", "8016&par=0")));
        assertEquals(Arrays.asList(true, false, false, false), switches(a));
        assertEquals(Arrays.asList("on", "off", "off", "off"), prefs("audio", "hdrStatus", "voice_btn", "automatic"));
        // 2007 holds 1 after the second audio tap; 2004 and 8016 were switched off once and hold
        // 0.
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(device.setting(2007), device.setting(2004), device.setting(8016)));
        // Only the 8014 sent on entry and the three switch commands may appear; any other command
        // in the log fails the test.
        assertFalse(device.commands().stream().anyMatch(c -> !c.matches("8014|2007.*|2004.*|8016.*")));
    }

    @Test
    public void remotePageSizesMoveTheCheckMarkAndAreStored() {
        RecSetting a = open();
        // The assertions follow the taps directly, with no toast or camera reply to wait for.
        tap(a.findViewById(R.id.layout_v15));
        tap(a.findViewById(R.id.layout_p30));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_v15).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_v10).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_p30).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_p20).getVisibility());
        // Both sizes are read back as ints; 0 as the default would make a missing key fail.
        assertEquals(15, PreferenceUtil.getInt("video_number", 0));
        assertEquals(30, PreferenceUtil.getInt("photo_number", 0));
    }

    @Test
    public void videoSizeIsSetOnTheCameraAndShownOnReturn() {
        RecSetting a = open();
        tap(a.findViewById(R.id.picture_show));
        PictureSetting p = follow(a, PictureSetting.class);
        // With no stored size, the 1080p check mark is the one shown.
        assertEquals(Arrays.asList(true, false), visible(p, R.id.gou_1080p, R.id.gou_720p));
        // The option is tapped by its visible text, which tap() resolves to the clickable row.
        tap(find(root(p), p.getString(R.string.s1_picture_720p)));
        awaitToast(p, R.string.settingSuccess);
        assertEquals(Arrays.asList(false, true), visible(p, R.id.gou_1080p, R.id.gou_720p));
        // Choosing 720p sends 2002&par=1, leaves 1 on the camera and stores "720", which
        // RecSetting shows as 1280*720p.
        assertTrue(device.commands().contains("2002&par=1"));
        assertEquals(1, device.setting(2002));
        assertEquals("720", PreferenceUtil.getString("picture", ""));
        // back() resumes RecSetting so its labels are redrawn from the new preference.
        back(p);
        assertEquals("1280*720p", labels(a).get(0));
    }

    @Test
    public void segmentLengthIsSetOnTheCameraAndShownOnReturn() {
        RecSetting a = open();
        tap(a.findViewById(R.id.subsection_show));
        VideoSegmentation s = follow(a, VideoSegmentation.class);
        // The check-mark order follows the stored value: index 2 is three minutes, matching
        // subsection "2" in the entry test. Without a stored value the last mark (five minutes)
        // shows; one minute is index 1 and sends 2003&par=1.
        int[] gous = {R.id.gou_close_subsection, R.id.gou_one_minute, R.id.gou_three_minutes, R.id.gou_five_minutes};
        assertEquals(Arrays.asList(false, false, false, true), visible(s, gous));
        tap(find(root(s), s.getString(R.string.oneMinutes)));
        awaitToast(s, R.string.settingSuccess);
        assertEquals(Arrays.asList(false, true, false, false), visible(s, gous));
        assertTrue(device.commands().contains("2003&par=1"));
        assertEquals(1, device.setting(2003));
        assertEquals("1", PreferenceUtil.getString("subsection", ""));
        back(s);
        assertEquals(a.getString(R.string.oneMinutes), labels(a).get(1));
    }

    @Test
    public void gSensorIsSetOnTheCameraWithOneCheckMark() {
        RecSetting a = open();
        tap(a.findViewById(R.id.gravity_induction_show));
        GravityInduction g = follow(a, GravityInduction.class);
        // Without a stored value the mid mark (index 2) shows. Index 1 (low) sends 2011&par=1 and
        // stores "low"; index 3 corresponds to gaolinmin, which the factory reset test reaches
        // with 2011 set to 3.
        int[] gous = {R.id.gou_close_gravity, R.id.gou_low_gravity, R.id.gou_mid_gravity, R.id.gou_gao_gravity};
        assertEquals(Arrays.asList(false, false, true, false), visible(g, gous));
        tap(find(root(g), g.getString(R.string.dilinmin)));
        awaitToast(g, R.string.settingSuccess);
        assertEquals(Arrays.asList(false, true, false, false), visible(g, gous));
        assertTrue(device.commands().contains("2011&par=1"));
        assertEquals(1, device.setting(2011));
        assertEquals("low", PreferenceUtil.getString("gravity", ""));
        back(g);
        assertEquals(a.getString(R.string.dilinmin), labels(a).get(2));
    }

    @Test
    public void passwordIsConfirmedSentAndStored() {
        // The same new password goes in both fields. On success it is sent as 3004&str= followed
        // by the password, held by the camera, stored locally, and the screen finishes.
        ModifyPasswordActivity m = openPassword();
        enter(m, "Secret2026", "Secret2026");
        confirm(m);
        awaitToast(m, R.string.psw_set_success);
        assertTrue(device.commands().contains("3004&str=Secret2026"));
        assertEquals("Secret2026", device.password());
        assertEquals("Secret2026", PreferenceUtil.getString("password", ""));
        assertTrue(m.isFinishing());
    }

    @Test
    public void formatEmptiesTheCardAfterConfirming() {
        RecSetting a = open();
        // The format row is found by its label, and the OK button is found in the confirmation
        // dialog that it opens.
        tap(find(root(a), a.getString(R.string.abe_set_format_sd)));
        confirm(a);
        awaitToast(a, R.string.formatSDCardSuccess);
        List<String> cmds = device.commands();
        // 3024 must come before 3010&par=1 in the command log.
        assertTrue(cmds.indexOf("3024") < cmds.indexOf("3010&par=1"));
        assertTrue(device.files().isEmpty());
    }

    @Test
    public void factoryResetReadsThe3014PairsAndRestoresLocalDefaults() {
        // Local values that the reset must overwrite: automatic off, and page sizes 5 and 40
        // instead of 10 and 20.
        PreferenceUtil.commitString("automatic", "off");
        PreferenceUtil.commitInt("video_number", 5);
        PreferenceUtil.commitInt("photo_number", 40);
        RecSetting a = open();
        tap(find(root(a), a.getString(R.string.abe_set_factory_reset)));
        confirm(a);
        // Waiting for 3011 lets the camera values below change after the reset was sent and before
        // the app reads 3014.
        assertTrue(Host.runUntil(() -> device.commands().contains("3011"), 5000));
        // changed in the camera's own menu before the app reads 3014 one second later
        for (int[] s : new int[][]{{2002, 1}, {2003, 0}, {2004, 0}, {2007, 0}, {2011, 3}, {8016, 0}}) device.setOnCamera(s[0], s[1]);
        awaitToast(a, R.string.factoryResetSuccess);
        List<String> cmds = device.commands();
        assertTrue(cmds.indexOf("3011") < cmds.indexOf("3014"));
        // Labels come from the camera's values: 2002 = 1 gives 1280*720p, 2003 = 0 gives close and
        // 2011 = 3 gives gaolinmin.
        assertEquals(Arrays.asList("1280*720p", a.getString(R.string.close), a.getString(R.string.gaolinmin)), labels(a));
        // Auto ends on although the camera holds 8016 at 0 and the preference was off, so it is
        // restored locally rather than taken from the camera.
        assertEquals(Arrays.asList(false, false, false, true), switches(a));
        assertEquals(Arrays.asList("off", "off", "off", "on", "720", "0", "gao"),
                prefs("audio", "hdrStatus", "voice_btn", "automatic", "picture", "subsection", "gravity"));
        // The page sizes go back to 10 and 20 from the stored 5 and 40, and the video check mark
        // returns to iv_v10.
        assertEquals(10, PreferenceUtil.getInt("video_number", 0));
        assertEquals(20, PreferenceUtil.getInt("photo_number", 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_v10).getVisibility());
    }

    @Test
    public void deviceInfoShowsVersionsAndSpace() {
        RecSetting a = open();
        tap(find(root(a), a.getString(R.string.abe_set_device_info)));
        DeviceInfoActivity d = follow(a, DeviceInfoActivity.class);
        // The three texts fill in from separate camera replies, so all must be non-empty before
        // their values are compared.
        assertTrue(Host.runUntil(() -> text(d, R.id.tv_ver).length() > 0 && text(d, R.id.tv_total_space).length() > 0
                && text(d, R.id.tv_free_space).length() > 0, 5000));
        assertEquals(Arrays.asList("1.0.0", "8 GB", "8 GB", "Ver 1.0"),
                Arrays.asList(text(d, R.id.tv_ver), text(d, R.id.tv_total_space), text(d, R.id.tv_free_space), text(d, R.id.tv_appver)));
        // Opening the info screen sends 3012, 8012 and 3017.
        assertTrue(device.commands().containsAll(Arrays.asList("3012", "8012", "3017")));
    }

    @Test
    public void captureModeOpensAndCloses() {
        RecSetting a = open();
        tap(find(root(a), a.getString(R.string.abe_set_capture_mode)));
        CaptureMode c = follow(a, CaptureMode.class);
        // Host.visibleTexts gives the screen's shown strings, so the description must actually be
        // visible.
        assertTrue(Host.visibleTexts(c).contains(c.getString(R.string.abe_capture_mode_desc)));
        tap(find(root(c), c.getString(R.string.back)));
        assertTrue(c.isFinishing());
    }

    @Test
    public void languageIsShownChosenAppliedAndReturnsHome() {
        // German is stored before opening, so the language screen must start with only the German
        // mark shown.
        PreferenceUtil.commitString("language", "german");
        RecSetting a = open();
        tap(find(root(a), a.getString(R.string.abe_language)));
        LanguageSettings l = follow(a, LanguageSettings.class);
        assertEquals(Arrays.asList(false, false, true), visible(l, R.id.gou_chinese, R.id.gou_english, R.id.gou_german));
        tap(find(root(l), l.getString(R.string.abe_lang_english)));
        assertEquals("english", PreferenceUtil.getString("language", ""));
        // Choosing English applies the locale to the language screen's resources at once and
        // stores "english".
        assertEquals(Locale.ENGLISH, l.getResources().getConfiguration().locale);
        assertEquals(Arrays.asList(false, true, false), visible(l, R.id.gou_chinese, R.id.gou_english, R.id.gou_german));
        Intent home = shadowOf(l).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // HomeActivity is started with CLEAR_TOP.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // each choice shows HomeActivity in that language: its live view label from that language's strings
        Set<String> labels = new HashSet<>();
        int[] choices = {R.string.abe_lang_chinese, R.string.abe_lang_german, R.string.abe_lang_english};
        Locale[] locales = {Locale.SIMPLIFIED_CHINESE, Locale.GERMAN, Locale.ENGLISH};
        // For each language this taps its row, builds the live-view label from a context
        // configured with that locale, builds HomeActivity from the started intent and requires
        // the label among its visible texts.
        for (int i = 0; i < choices.length; i++) {
            tap(find(root(l), l.getString(choices[i])));
            Configuration in = new Configuration();
            in.setLocale(locales[i]);
            String label = l.createConfigurationContext(in).getString(R.string.abe_home_live_view);
            HomeActivity h = Robolectric.buildActivity(HomeActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
            assertTrue(label + " in " + Host.visibleTexts(h), Host.visibleTexts(h).contains(label));
            labels.add(label);
        }
        assertEquals(3, labels.size()); // three languages, three different texts
    }

    @Test
    public void closeButtonAndUpgradeEventCloseSettings() {
        RecSetting a = open();
        tap(find(root(a), a.getString(R.string.back)));
        assertTrue(a.isFinishing());
        // The first screen is destroyed before another opens, so b is the only RecSetting alive
        // when the event is posted.
        rec.pause().stop().destroy();
        RecSetting b = open();
        // A plain String "upgrade_suc" posted on the default EventBus must close the settings
        // screen.
        EventBus.getDefault().post("upgrade_suc");
        assertTrue(b.isFinishing());
    }

    // ---- the rules they rest on ----

    @Test
    public void refusedSwitchLeavesSwitchAndPreference() {
        // The camera refuses 2004 requests, so switching HDR off must fail.
        device.refuse(2004, true);
        PreferenceUtil.commitString("hdrStatus", "on");
        RecSetting a = open();
        tap(a.findViewById(R.id.hdr_btn));
        awaitToast(a, R.string.hdrCloseFail);
        // After the refusal the HDR switch still shows on, the preference stays "on" and the
        // camera still holds 1.
        assertTrue(switches(a).get(1));
        assertEquals("on", PreferenceUtil.getString("hdrStatus", null));
        assertEquals(1, device.setting(2004));
    }

    @Test
    public void passwordRefusalsSendNothing() {
        PreferenceUtil.commitString("password", "Before2025");
        ModifyPasswordActivity m = openPassword();
        // Each row holds the new password, the confirmation and the expected toast. The rows
        // cover: empty input, a confirmation that differs only in case, digits only, an
        // underscore, and a password equal to the stored one.
        Object[][] cases = {{"", "", R.string.new_password_insufficient_length},
                {"Abcd12345", "abcd12345", R.string.password_and_confirm_password_not_same},
                {"12345678", "12345678", R.string.not_same_default_pw},
                {"abcd_1234", "abcd_1234", R.string.create_password_815_characters},
                {"Before2025", "Before2025", R.string.not_same_old_pw}};
        for (Object[] c : cases) {
            // Clearing toasts per case makes each comparison read only that case's message.
            ShadowToast.reset();
            enter(m, (String) c[0], (String) c[1]);
            assertEquals(m.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
        }
        // No confirmation dialog may appear for any refused input.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Running for 300 ms gives a late 3004 time to reach the log before the final check.
        Host.run(300);
        assertFalse(device.commands().stream().anyMatch(c -> c.startsWith("3004")));
    }

    @Test
    public void formatStopsWhenTheCameraHasNoCard() {
        // With no card in the camera, format must fail before 3010&par=1 is sent.
        device.setCardPresent(false);
        RecSetting a = open();
        tap(find(root(a), a.getString(R.string.abe_set_format_sd)));
        confirm(a);
        awaitToast(a, R.string.formatSDCardFail);
        assertFalse(device.commands().contains("3010&par=1"));
    }

    @Test
    public void spaceIsFormattedInKbMbAndGb() {
        // A plain directory is passed here instead of makeCard, so only the capacity set below
        // sets the reported space.
        StandIns.start(new File(System.getProperty("java.io.tmpdir"), "settings-empty-" + System.nanoTime()));
        // Worked sizes: 2560 bytes is 2.5 KB, 300 << 20 is 300 MB, 1536 << 20 is 1.5 GB; the total
        // and free texts must both match.
        long[] bytes = {2560, 300L << 20, 1536L << 20};
        String[] shown = {"2.5 KB", "300 MB", "1.5 GB"};
        for (int i = 0; i < bytes.length; i++) {
            StandIns.device().setCapacity(bytes[i]);
            // A new DeviceInfoActivity is built for each capacity, so each one reads the value
            // just set.
            DeviceInfoActivity d = Robolectric.buildActivity(DeviceInfoActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), DeviceInfoActivity.class)).setup().get();
            assertTrue(Host.runUntil(() -> text(d, R.id.tv_total_space).length() > 0 && text(d, R.id.tv_free_space).length() > 0, 5000));
            assertEquals(shown[i], text(d, R.id.tv_total_space));
            assertEquals(shown[i], text(d, R.id.tv_free_space));
        }
    }

    // ---- helpers ----

    /** RecSetting as RecVideoPlayer.enterSetting starts it. */
    private RecSetting open() {
        // setup() runs create, start and resume, so the screen has sent its entry command when
        // this returns.
        rec = Robolectric.buildActivity(RecSetting.class, new Intent(RuntimeEnvironment.getApplication(), RecSetting.class)).setup();
        return rec.get();
    }

    private ModifyPasswordActivity openPassword() {
        RecSetting a = open();
        // The password screen is reached the way the user reaches it, from the settings row, so
        // follow() sees its intent.
        tap(find(root(a), a.getString(R.string.abe_set_password)));
        return follow(a, ModifyPasswordActivity.class);
    }

    /** Builds the screen the activity started last; the settings screen goes to the background. */
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Fails if the last started activity is of another class.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The settings screen is paused and stopped here, as when another screen covers it; back()
        // undoes this.
        rec.pause().stop();
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The user leaves the screen by its back button and the settings screen comes to the front again. */
    private void back(Activity screen) {
        tap(find(root(screen), screen.getString(R.string.back)));
        assertTrue(screen.isFinishing());
        // restart, start and resume bring the settings screen to the front so it redraws from
        // preferences.
        rec.restart().start().resume();
    }

    private static void enter(ModifyPasswordActivity m, String pw, String again) {
        ((EditText) m.findViewById(R.id.newPsw_edt)).setText(pw);
        ((EditText) m.findViewById(R.id.confirmPwd_edt)).setText(again);
        // Both fields are filled before the confirm button is tapped, because the screen checks
        // them together.
        tap(m.findViewById(R.id.sure_btn));
    }

    /** Taps OK in the confirmation dialog that is showing. */
    private static void confirm(Activity a) {
        // Reads the latest dialog and fails if it is not showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.queding)));
    }

    private static void awaitToast(Activity a, int res) {
        String want = a.getString(res);
        // The wanted text is the failure message; up to 8 s is allowed for camera replies.
        assertTrue(want, Host.runUntil(() -> want.equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    /** Taps v, or the nearest clickable row holding it. */
    private static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // The click goes to the first clickable ancestor, so labels inside rows can be passed
        // directly.
        v.performClick();
        // Running for 50 ms lets the work posted by the click run before the caller checks.
        Host.run(50);
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The visible view showing text, or described by it. */
    private static View find(View v, String text) {
        // Invisible subtrees are skipped, so a hidden view with the same text is never returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        // A content description equal to the text matches too, so image buttons can be found by
        // it.
        if (text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
                || v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The search is depth-first in child order and returns the first match.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Recording sound, HDR, voice prompts, auto screenshot: true when the switch shows "on". */
    private static List<Boolean> switches(Activity a) {
        Boolean[] on = new Boolean[4];
        int[] ids = {R.id.audio_btn, R.id.hdr_btn, R.id.voice_btn, R.id.auto_btn};
        for (int i = 0; i < 4; i++)
            on[i] = shadowOf(a.findViewById(ids[i]).getBackground()).getCreatedFromResId() == R.mipmap.cc_btn_switch_on;
        return Arrays.asList(on);
    }

    /** Video size, segment length, G-sensor labels. */
    private static List<String> labels(Activity a) {
        return Arrays.asList(text(a, R.id.picture_show), text(a, R.id.subsection_show), text(a, R.id.gravity_induction_show));
    }

    private static List<Boolean> visible(Activity a, int... ids) {
        Boolean[] v = new Boolean[ids.length];
        for (int i = 0; i < ids.length; i++) v[i] = a.findViewById(ids[i]).getVisibility() == View.VISIBLE;
        return Arrays.asList(v);
    }

    private static List<String> prefs(String... keys) {
        String[] v = new String[keys.length];
        // A missing key comes back as null, so an unset preference fails the comparisons.
        for (int i = 0; i < keys.length; i++) v[i] = PreferenceUtil.getString(keys[i], null);
        return Arrays.asList(v);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
