/*
 * Drives the app's dash cam screens end to end under Robolectric: each test joins a Wi-Fi name,
 * starts the package's launch activity, taps through to AddDeviceActivity and then RecVideoPlayer,
 * acts on the views and checks both the screen and the command list kept by the Device from
 * StandIns. The helpers build on one another: addDevice starts the launcher and its tab, open
 * waits for the player's intent and builds it, and liveView also waits for playback and a push
 * listener. Every controller built goes into the open list so tearDown can destroy it. Commands
 * are compared with their date and time values stripped, so exact sequences stay stable between
 * runs.
 */
package com.alririx.xin_ke_dvr.module.recording.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.HomeActivity;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.dvr.AddDeviceActivity;
import com.alririx.xin_ke_dvr.ccadk.dvr.DVRActivity;
import com.alririx.xin_ke_dvr.ccadk.dvr.RemoteActivity;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.module.setting.LanguageSettings;
import com.alririx.xin_ke_dvr.module.setting.RecSetting;
import com.wellarel.dzplayer.view.DZLiveVideoView;

import melo.com.androidsocket.socket.udp.UDPSocket;

import org.junit.After;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.Device;
import standin.Host;
import standin.StandIns;

/** The live view's jobs, each run from the launcher's dash cam tab against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecVideoPlayerTest {
    private static final String CAR_DVR = "CAR_DVR_0001"; // bare Wi-Fi names: Robolectric's WifiInfo adds the quotes the system reports
    /**
     * Fetched again in each setUp after StandIns.start, so each test configures its own camera
     * before any screen is opened.
     */
    private Device dev;
    /**
     * Every controller built through start, in build order; several tests take the last entry to
     * reach the current live view's controller.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() {
        // Each run gets its own directory under the temp dir, named with System.nanoTime, so files
        // written in one test (such as the photos counted later) are not seen by the next.
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "live-" + System.nanoTime())));
        // The update server is given a success reply with an empty data array as its app
        // catalogue.
        StandIns.updateServer().setAppCatalogue("{\"code\":\"200\",\"message\":\"ok\",\"data\":[]}");
        dev = StandIns.device();
        // Granted before any screen is built.
        Host.grantPermissions();
    }

    @After
    public void tearDown() { // the screens' timers and sockets end with them (not stopped: the app would go to background)
        // Controllers a test already destroyed are skipped; several tests destroy the last live
        // view themselves to open a second one.
        for (ActivityController<?> c : open) if (!c.get().isDestroyed()) c.destroy();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> cls, Intent sent) {
        // Checks the intent's target before building, so a wrong navigation fails here with both
        // class names rather than later on a missing view; the intent must carry a component,
        // explicit or resolved.
        assertEquals(cls.getName(), sent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, sent).setup();
        open.add(c);
        return c;
    }

    /** The launcher, then its dash cam tab: the AddDeviceActivity it starts. */
    private ActivityController<AddDeviceActivity> addDevice(String ssid) {
        // Joined before the launcher is built, so every screen created afterwards sees this
        // network name.
        Host.joinWifi(ssid);
        Context app = RuntimeEnvironment.getApplication();
        // The package's launch intent must resolve to DVRActivity, which start asserts.
        DVRActivity home = start(DVRActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        // The click records an intent on the launcher's shadow; getNextStartedActivity then takes
        // it, so it cannot be read a second time.
        home.findViewById(R.id.txt_dash_cam).performClick();
        return start(AddDeviceActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** The live view AddDeviceActivity opens (not yet waited for). */
    private RecVideoPlayer open(String ssid) {
        AddDeviceActivity add = addDevice(ssid).get();
        // AddDeviceActivity starts the player later rather than during setup, so the intent is
        // awaited with peek (which leaves it in place) and then taken with get.
        await(() -> shadowOf(add).peekNextStartedActivity() != null);
        return start(RecVideoPlayer.class, shadowOf(add).getNextStartedActivity()).get();
    }

    /** The live view once its stream plays and the status channel is connected. */
    private RecVideoPlayer liveView(String ssid) {
        RecVideoPlayer p = open(ssid);
        // Both must hold: the video view reports playing and the camera has at least one status
        // push listener attached.
        await(() -> video(p).isPlaying() && dev.pushListeners() > 0);
        return p;
    }

    private static DZLiveVideoView video(Activity a) { return a.findViewById(R.id.video_view); }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * True if any toast shown since the last reset had exactly this resource's text, resolved
     * through the application context.
     */
    private static boolean toasted(int res) {
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(res));
    }

    /** Clicks the visible view showing text (a button without an id, a dialog's button). */
    private static void click(View root, String text) {
        // Searches from root; the assertion message is the text, so a missing label is named. A
        // non-clickable match clicks its parent instead, as a label sits inside its clickable
        // container.
        View v = find(root, text);
        assertNotNull(text, v);
        (v.isClickable() ? v : (View) v.getParent()).performClick();
    }

    /**
     * Depth-first search returning the first visible TextView whose text equals text exactly; a
     * view that is not VISIBLE prunes its whole subtree, and null means no match.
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

    /** The camera's commands with the date and time values left out. */
    private List<String> commands() {
        // The regex drops the digits, dashes and colons after &str=, so "3006&str=12:30:45"
        // becomes "3006&str"; all other commands pass through unchanged.
        return dev.commands().stream().map(c -> c.replaceAll("&str=[-:\\d]+", "&str")).collect(Collectors.toList());
    }

    /**
     * At most the last n commands; when fewer exist the whole list comes back, so with 2 commands
     * and n = 3 the sublist starts at 0.
     */
    private List<String> last(int n) { List<String> l = commands(); return l.subList(Math.max(0, l.size() - n), l.size()); }

    private void await(BooleanSupplier done) {
        // Runs the host until done holds, with a 6000 limit; on failure the message lists every
        // raw command the camera got and the latest toast, the two usual clues for where a chain
        // stopped.
        assertTrue("camera got " + dev.commands() + ", last toast " + ShadowToast.getTextOfLatestToast(), Host.runUntil(done, 6000));
    }

    /**
     * Asserts visibility first, so tapping a hidden button fails instead of quietly calling its
     * listener.
     */
    private void tap(Activity a, int id) { assertTrue(shown(a, id)); a.findViewById(id).performClick(); }

    // ---- add device ----

    @Test
    public void addDeviceOnDvrWifiOpensLiveViewAndStoresTheWifiName() {
        // On the CAR_DVR network AddDeviceActivity goes straight on to the live view.
        ActivityController<AddDeviceActivity> c = addDevice(CAR_DVR);
        Intent sent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(RecVideoPlayer.class.getName(), sent.getComponent().getClassName());
        assertEquals("video", sent.getStringExtra("recOrPhoto"));
        assertTrue(c.get().isFinishing());
        // The forward happens without a single command to the camera, and the network name lands
        // under "ssid" in the "myPref" preferences.
        assertTrue(dev.commands().isEmpty());
        assertEquals("CAR_DVR_0001", c.get().getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("ssid", null));
    }

    @Test
    public void addDeviceElsewhereAsksTheCameraOffersRetryAndTheWifiPicker() {
        // With the camera off, AddDeviceActivity's check gets no answer; the connect button is
        // then enabled with the guide text and nothing is started.
        dev.switchOn(false);
        ActivityController<AddDeviceActivity> c = addDevice("HomeNet");
        TextView connect = c.get().findViewById(R.id.connect);
        await(connect::isEnabled);
        assertEquals(c.get().getString(R.string.guide_text_determine), connect.getText().toString());
        assertNull(shadowOf(c.get()).peekNextStartedActivity());
        connect.performClick();
        // Clicking connect opens the system Wi-Fi picker.
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(c.get()).getNextStartedActivity().getAction());
        dev.switchOn(true); // back from the picker, the camera answers
        // Pausing and resuming runs the check again, now answered, and the player opens.
        c.pause().resume();
        await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals("video", shadowOf(c.get()).getNextStartedActivity().getStringExtra("recOrPhoto"));
        // On a foreign network the only command before forwarding is 2019, and the name stored is
        // the current one.
        assertEquals(Arrays.asList("2019"), commands());
        assertEquals("HomeNet", PreferenceUtil.getString("ssid", null));
    }

    // ---- open the live view ----

    @Test
    public void liveViewSyncsStartsRecordingAndPlays() {
        // Camera state set before the screen opens: 125 s of recording and values for four setting
        // keys.
        dev.recordingFor(125);
        dev.setOnCamera(2002, 1);
        dev.setOnCamera(2004, 0);
        dev.setOnCamera(2007, 0);
        dev.setOnCamera(2011, 3);
        RecVideoPlayer p = liveView(CAR_DVR);
        // The full opening chain in order; the date and time commands appear with their values
        // stripped by commands().
        assertEquals(Arrays.asList("3014", "3005&str", "3006&str", "3024", "2001&par=1", "2016", "2019"), commands());
        assertEquals("rtsp://192.168.1.254/XXXX.mov", video(p).getDataSource());
        assertTrue(toasted(R.string.synchronizationTimeSuccess));
        // the 3014 Cmd/Status pairs, stored as preferences
        assertEquals(Arrays.asList("720", "3", "off", "off", "gao"), Arrays.asList(PreferenceUtil.getString("picture", null),
                PreferenceUtil.getString("subsection", null), PreferenceUtil.getString("hdrStatus", null),
                PreferenceUtil.getString("audio", null), PreferenceUtil.getString("gravity", null)));
        // The audio setting read from the camera shows as the close_voice button with open_voice
        // hidden.
        assertTrue(shown(p, R.id.close_voice) && !shown(p, R.id.open_voice));
        // the clock runs on from the camera's 125 s
        await(() -> shown(p, R.id.rec_time));
        // 125 s is 2 whole minutes, so the clock shows "02" once it appears.
        assertEquals("02", text(p, R.id.rec_minute));
        assertTrue(shown(p, R.id.video_start) && !shown(p, R.id.video_stop));
        // Starting recording in the chain stores automatic_rec as 1.
        assertEquals(1, PreferenceUtil.getInt("automatic_rec", 0));
        // CAR_DVR gives no switch_camera button; HomeNet does, in switchCameraCyclesTheViews.
        assertFalse(shown(p, R.id.switch_camera)); // family 2 (isFamilyTwoWifi)
    }

    @Test
    public void liveViewWithoutCardStillPlays() {
        // Without a card the chain leaves out 2016 and 2001 but still ends with 2019 and plays;
        // the screen shows the stopped state.
        dev.setCardPresent(false);
        RecVideoPlayer p = liveView(CAR_DVR);
        assertTrue(toasted(R.string.noSDCard));
        assertEquals(Arrays.asList("3014", "3005&str", "3006&str", "3024", "2019"), commands());
        assertTrue(shown(p, R.id.video_stop) && !shown(p, R.id.rec_time));
        // nor without the elapsed recording time
        open.get(open.size() - 1).destroy();
        dev.setCardPresent(true);
        // With 2016 refused the chain goes on: the camera records and the screen shows the
        // recording state.
        dev.refuse(2016, true);
        RecVideoPlayer q = liveView(CAR_DVR);
        assertTrue(dev.isRecording() && shown(q, R.id.video_start));
    }

    @Test(timeout = 60000) // the runner interrupts a hung rePlay
    public void playerPlaysAgainAfterStop() {
        DZLiveVideoView v = video(liveView(CAR_DVR));
        v.stop();
        long t = System.currentTimeMillis();
        // rePlay must return within 5 s of wall time, then the view must report playing again.
        v.rePlay();
        assertTrue(System.currentTimeMillis() - t < 5000);
        await(v::isPlaying);
    }

    @Test
    public void failedStepStopsTheChain() {
        // The 3005 step is refused, so the chain stops right after it.
        dev.refuse(3005, true);
        RecVideoPlayer p = open(CAR_DVR);
        await(() -> toasted(R.string.synchronizationTimeFail));
        // The extra 500 gives any later step time to be sent; none is, no data source is set and
        // recording never starts.
        Host.run(500);
        assertEquals(Arrays.asList("3014", "3005&str"), commands());
        assertNull(video(p).getDataSource());
        assertFalse(dev.isRecording());
    }

    @Test
    public void segmentClockWrapsAtTheSegmentLength() {
        dev.recordingFor(290); // segments of 5 minutes (2003 = 3): the clock shows 04:5x
        RecVideoPlayer p = liveView(CAR_DVR);
        // Push 14 shows lockRec.
        dev.push(14);
        // 290 s is 4 min 50 s, so the clock starts at "04".
        await(() -> shown(p, R.id.lockRec) && shown(p, R.id.rec_time) && text(p, R.id.rec_minute).equals("04"));
        // The wrap to "00" comes at the 300 s segment end, about 10 s later; the 12000 limit
        // leaves room, and the seconds read at most 2 just after it.
        assertTrue(Host.runUntil(() -> text(p, R.id.rec_minute).equals("00"), 12000));
        assertTrue(Integer.parseInt(text(p, R.id.rec_second)) <= 2);
        assertFalse(shown(p, R.id.lockRec)); // hidden at each wrap
        // without segments (2003 = 0) the camera's minute shows at the first tick, and a new recording starts from 00
        open.get(open.size() - 1).destroy();
        // A subsection of 0 is stored as the string "0".
        dev.setOnCamera(2003, 0);
        dev.recordingFor(125);
        RecVideoPlayer q = liveView(CAR_DVR);
        assertEquals("0", PreferenceUtil.getString("subsection", null));
        await(() -> shown(q, R.id.rec_time));
        assertEquals("02", text(q, R.id.rec_minute));
        // Stopping then starting again restarts the clock at "00" instead of the camera's earlier
        // 125 s.
        tap(q, R.id.video_start);
        await(() -> shown(q, R.id.video_stop));
        tap(q, R.id.video_stop);
        await(() -> shown(q, R.id.video_start) && shown(q, R.id.rec_time));
        assertEquals("00", text(q, R.id.rec_minute));
    }

    // ---- record on and off ----

    @Test
    public void recordButtonStopsAndStartsRecording() {
        RecVideoPlayer p = liveView(CAR_DVR);
        assertTrue(dev.isRecording());
        // Stopping sends 3024 then 2001&par=0 and stores automatic_rec 0; the clock is hidden.
        tap(p, R.id.video_start);
        await(() -> shown(p, R.id.video_stop));
        assertFalse(dev.isRecording() || shown(p, R.id.rec_time));
        assertEquals(Arrays.asList("3024", "2001&par=0"), last(2));
        assertEquals(0, PreferenceUtil.getInt("automatic_rec", -1));
        // Starting sends 3024 then 2001&par=1, stores automatic_rec 1 and restarts the clock at
        // "00".
        tap(p, R.id.video_stop);
        await(() -> shown(p, R.id.video_start) && shown(p, R.id.rec_time));
        assertTrue(dev.isRecording());
        assertEquals("00", text(p, R.id.rec_minute));
        assertEquals(Arrays.asList("3024", "2001&par=1"), last(2));
        assertEquals(1, PreferenceUtil.getInt("automatic_rec", -1));
        // a failed start leaves the record button usable
        tap(p, R.id.video_start);
        await(() -> shown(p, R.id.video_stop));
        // A start with the card removed toasts noSDCard and leaves the stopped-state button
        // enabled.
        dev.setCardPresent(false);
        tap(p, R.id.video_stop);
        await(() -> toasted(R.string.noSDCard));
        assertTrue(p.findViewById(R.id.video_stop).isEnabled());
        dev.setCardPresent(true);
        // A start the camera refuses toasts startRecFail and also leaves the button enabled.
        dev.refuse(2001, true); // and so does a start the camera refuses
        tap(p, R.id.video_stop);
        await(() -> toasted(R.string.startRecFail));
        assertTrue(p.findViewById(R.id.video_stop).isEnabled());
    }

    // ---- photo while recording ----

    @Test
    public void photoWhileRecordingAddsAPhotoAndIsRefusedOtherwise() {
        // An ACV_DVR_ network name, so the screen runs in the family the existing comment names.
        RecVideoPlayer p = liveView("ACV_DVR_0001");
        assertFalse(shown(p, R.id.switch_camera)); // no camera switch for family 1
        // Photos are counted in the card's CARDV/PHOTO directory before and after the tap.
        int photos = new File(dev.card(), "CARDV/PHOTO").list().length;
        tap(p, R.id.take_photo);
        // start_take_photo stands in for the photo button while the shot is pending, then swaps
        // back.
        assertTrue(shown(p, R.id.start_take_photo));
        await(() -> shown(p, R.id.take_photo));
        assertFalse(shown(p, R.id.start_take_photo));
        assertEquals(photos + 1, new File(dev.card(), "CARDV/PHOTO").list().length);
        tap(p, R.id.video_start);
        await(() -> shown(p, R.id.video_stop));
        // Once recording is stopped a photo tap only toasts start_rec_tip.
        tap(p, R.id.take_photo);
        assertTrue(toasted(R.string.start_rec_tip));
        // The 300 gives any send time to happen; 2017 appears once, from the first shot only.
        Host.run(300);
        assertEquals(1, commands().stream().filter("2017"::equals).count());
    }

    // ---- audio on and off ----

    @Test
    public void audioSwitchesWhenNotRecording() {
        RecVideoPlayer p = liveView(CAR_DVR);
        // While recording, the audio button is refused with stopRecTip.
        tap(p, R.id.open_voice);
        assertTrue(toasted(R.string.stopRecTip));
        tap(p, R.id.video_start);
        await(() -> shown(p, R.id.video_stop));
        // Off recording, each tap sends 2007 and stores "off" or "on", and the icons swap.
        tap(p, R.id.open_voice);
        await(() -> shown(p, R.id.close_voice));
        assertFalse(shown(p, R.id.open_voice) || dev.audio());
        assertEquals("off", PreferenceUtil.getString("audio", null));
        tap(p, R.id.close_voice);
        await(() -> shown(p, R.id.open_voice));
        assertTrue(dev.audio());
        assertEquals("on", PreferenceUtil.getString("audio", null));
        // Only these two 2007 commands exist, so opening the live view sends none.
        assertEquals(Arrays.asList("2007&par=0", "2007&par=1"), commands().stream().filter(c -> c.startsWith("2007")).collect(Collectors.toList()));
    }

    // ---- switch camera ----

    @Test
    public void switchCameraCyclesTheViews() {
        // On HomeNet the switch_camera button is shown.
        RecVideoPlayer p = liveView("HomeNet");
        int[] toasts = {R.string.frontCamera, R.string.pipCamera, R.string.afterCamera, R.string.pipCamera};
        for (int i = 0; i < 4; i++) {
            // Reset so the latest toast can only come from this tap.
            ShadowToast.reset();
            tap(p, R.id.switch_camera);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(p.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // Four taps toast front, pip, after, pip, and the camera's view index follows 0, 1, 2,
            // 3.
            assertEquals(i, dev.cameraView());
        }
        // The first 3028 command carries par=0.
        assertEquals("3028&par=0", commands().stream().filter(c -> c.startsWith("3028")).findFirst().get());
    }

    // ---- full screen ----

    /** The phone turns: orientation and screen size change, nothing else. */
    private static void rotate(ActivityController<?> c, int orientation) {
        // A copy of the current configuration with only orientation changed and the dp width and
        // height swapped.
        Configuration turned = new Configuration(c.get().getResources().getConfiguration());
        turned.orientation = orientation;
        turned.screenWidthDp = c.get().getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = c.get().getResources().getConfiguration().screenWidthDp;
        c.configurationChange(turned);
    }

    @Test
    public void fullScreenHidesTheBarsAndBack() {
        RecVideoPlayer p = liveView(CAR_DVR);
        ActivityController<?> c = open.get(open.size() - 1);
        tap(p, R.id.fullScreen);
        // The full screen button only requests landscape; the rotation itself is delivered by
        // rotate.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        rotate(c, Configuration.ORIENTATION_LANDSCAPE);
        // The same instance after the change, and 3014 is sent once in the whole test, so the
        // opening chain is not run again.
        assertSame(p, c.get()); // handled in place (configChanges), the chain is not run again
        // In landscape the head, foot, tag view and full screen button are all hidden.
        for (int id : new int[]{R.id.head, R.id.foot, R.id.tag_view, R.id.fullScreen}) assertFalse(shown(p, id));
        tap(p, R.id.exit_fullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
        // Back in portrait all four show again and exit_fullScreen hides.
        rotate(c, Configuration.ORIENTATION_PORTRAIT);
        for (int id : new int[]{R.id.head, R.id.foot, R.id.tag_view, R.id.fullScreen}) assertTrue(shown(p, id));
        assertFalse(shown(p, R.id.exit_fullScreen));
        assertEquals(1, commands().stream().filter("3014"::equals).count());
    }

    // ---- settings and file manager ----

    @Test
    public void settingsAndFilesStopRecordingAndRestartItOnReturn() {
        RecVideoPlayer p = liveView(CAR_DVR);
        ActivityController<?> c = open.get(open.size() - 1);
        // The settings button has no id, so it is found by its label; a confirm dialog showing
        // settingTip must appear first.
        click(p.getWindow().getDecorView(), p.getString(R.string.abe_settings));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(find(confirm.getWindow().getDecorView(), p.getString(R.string.settingTip)));
        // Confirming stops recording and starts RecSetting.
        click(confirm.getWindow().getDecorView(), p.getString(R.string.queding));
        await(() -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(RecSetting.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dev.isRecording());
        // The lifecycle of a return from another screen; on resume 3001&par=1, 3024 and 2001&par=1
        // are sent and recording restarts.
        c.pause().stop().restart().start().resume(); // back from the settings
        await(() -> dev.isRecording() && shown(p, R.id.video_start));
        assertEquals(Arrays.asList("3001&par=1", "3024", "2001&par=1"), last(3));
        // The return keeps the single status connection instead of adding a second.
        assertEquals(1, dev.pushListeners()); // one status connection, kept over the return
        // The files button follows the same path: a confirm dialog with filesManager, then
        // RemoteActivity with recording stopped.
        click(p.getWindow().getDecorView(), p.getString(R.string.abe_files));
        confirm = ShadowDialog.getLatestDialog();
        assertNotNull(find(confirm.getWindow().getDecorView(), p.getString(R.string.filesManager)));
        click(confirm.getWindow().getDecorView(), p.getString(R.string.queding));
        await(() -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(RemoteActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dev.isRecording());
    }

    // ---- leave ----

    @Test
    public void backLeavesTheVideoModeScreenAtOnce() {
        RecVideoPlayer p = liveView(CAR_DVR);
        int sent = dev.commands().size();
        // Back finishes the screen without sending a command.
        click(p.getWindow().getDecorView(), p.getString(R.string.back));
        assertTrue(p.isFinishing());
        assertEquals(sent, dev.commands().size());
        open.get(open.size() - 1).destroy();
        // Once the screen is destroyed the camera's push listener count drops to 0.
        await(() -> dev.pushListeners() == 0); // the status connection ends with the screen
    }

    // ---- status pushes ----

    @Test
    public void statusPushesChangeTheScreen() throws Exception {
        RecVideoPlayer p = liveView(CAR_DVR);
        // Push 10 shows the stopped state with the clock hidden, 9 the recording state and 6 the
        // stopped state again.
        dev.push(10);
        await(() -> shown(p, R.id.video_stop) && !shown(p, R.id.rec_time));
        dev.push(9);
        await(() -> shown(p, R.id.video_start));
        dev.push(6);
        await(() -> shown(p, R.id.video_stop));
        // Push 5 shows audio off and stores "off"; push 4 shows audio on.
        dev.push(5);
        await(() -> shown(p, R.id.close_voice) && !shown(p, R.id.open_voice));
        assertEquals("off", PreferenceUtil.getString("audio", null));
        dev.push(4);
        await(() -> shown(p, R.id.open_voice));
        // Push 14 shows lockRec and 15 hides it.
        dev.push(14);
        await(() -> shown(p, R.id.lockRec));
        dev.push(15);
        await(() -> !shown(p, R.id.lockRec));
        // Push 11 opens a CustomAlertDialog whose message is abnormal_connection.
        dev.push(11);
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        assertEquals(p.getString(R.string.abnormal_connection), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
        // the same codes as datagrams to the UDP listener
        byte[] msg = "<Function><Status>14</Status></Function>".getBytes(StandardCharsets.UTF_8);
        // lockRec is hidden at this point (push 15), so seeing it again proves the UDP path; the
        // datagram is resent every 100 for up to 5000 and send errors are ignored, in case the
        // listener is not yet bound or a packet is lost.
        try (DatagramSocket s = new DatagramSocket()) {
            assertTrue(Host.runUntil(() -> {
                try { s.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), UDPSocket.CLIENT_PORT)); } catch (Exception e) { }
                Host.run(100);
                return shown(p, R.id.lockRec);
            }, 5000));
        }
    }

    // ---- photo entry (HomeActivity) ----

    @Test
    public void photoEntryOpensThePhotoLayoutAndBackReturnsToVideoMode() {
        Host.joinWifi(CAR_DVR);
        // setEnglish(null) starts HomeActivity; its intent is taken from the language screen's
        // shadow.
        LanguageSettings lang = start(LanguageSettings.class, new Intent(RuntimeEnvironment.getApplication(), LanguageSettings.class)).get();
        lang.setEnglish(null);
        HomeActivity home = start(HomeActivity.class, shadowOf(lang).getNextStartedActivity()).get();
        Host.run(500);
        // The photo entry puts the camera in PHOTO mode before the player is started.
        click(home.getWindow().getDecorView(), home.getString(R.string.abe_home_photo));
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(Device.PHOTO, dev.mode());
        // Started from HomeActivity, the player shows the photo layout: no audio or record
        // buttons, and no commands within 500.
        RecVideoPlayer p = start(RecVideoPlayer.class, shadowOf(home).getNextStartedActivity()).get();
        int sent = dev.commands().size();
        Host.run(500);
        for (int id : new int[]{R.id.open_voice, R.id.close_voice, R.id.video_start, R.id.video_stop}) assertFalse(shown(p, id));
        assertEquals(sent, dev.commands().size());
        int photos = new File(dev.card(), "CARDV/PHOTO").list().length;
        // The shot adds one file to CARDV/PHOTO.
        tap(p, R.id.take_photo); // photos need no recording here
        await(() -> shown(p, R.id.take_photo));
        assertEquals(photos + 1, new File(dev.card(), "CARDV/PHOTO").list().length);
        // Back finishes the screen, sends 3001&par=1 last and returns the camera to VIDEO mode.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(p::isFinishing);
        assertEquals("3001&par=1", last(1).get(0));
        assertEquals(Device.VIDEO, dev.mode());
    }
}
