/*
 * Drives RemoteActivity under Robolectric against a Device whose card files and recorded command
 * strings the tests inspect on both sides. setUp makes a fresh card, joins the device's Wi-Fi,
 * grants permissions and sets free space, then splits the card's files into videos and photos,
 * newest first. open() builds the activity and blocks until loading ends, the 3001 par=2 switch
 * has gone out and a 3016 check has followed it. Helpers lay the window out at a fixed size, bind
 * every adapter row to read its texts, and derive expected header and row prefixes from file
 * names, so each test compares screen rows, device commands and files.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKitUnit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressDialog;
import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.common.wheelview.WheelView;
import com.alririx.xin_ke_dvr.module.load_files.ui.PlayerActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import standin.Device;
import standin.Host;
import standin.StandIns;

/** The device file browser, opened as the live view opens it, against the camera stand-in's card. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    /**
     * Child indexes of R.id.container: the video fragment's view comes first, the photo fragment's
     * second, and list() picks by this index.
     */
    private static final int VIDEOS = 0, PHOTOS = 1;
    private final Context app = RuntimeEnvironment.getApplication();
    private Device dev;
    /**
     * Kept so a test can drive the lifecycle itself, as resumeChecksDeviceAndRecoversFromMinus22
     * does with pause() and resume().
     */
    private ActivityController<RemoteActivity> screen;
    /** The card's files, newest first. */
    private List<File> videos, photos;

    @Before
    public void setUp() {
        // A new directory per test, named by nanoTime, so no test sees files or state left on
        // another test's card.
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "remote-" + System.nanoTime())));
        dev = StandIns.device();
        Host.joinWifi("CAR_DVR_0001");
        Host.grantPermissions();
        // Enough free space for the downloads to go through; downloadReportsLowSpace lowers it to
        // 100 to get the low-space message instead.
        Host.freeSpace(64_000);
        List<File> all = dev.files();
        // Reversed so both lists follow the screen's newest-first order, which expected() relies
        // on to put a date's files next to each other.
        Collections.reverse(all);
        // The split is by the exact suffix ".JPG": any other name, whatever its extension, counts
        // as a video.
        videos = all.stream().filter(f -> !f.getName().endsWith(".JPG")).collect(Collectors.toList());
        photos = all.stream().filter(f -> f.getName().endsWith(".JPG")).collect(Collectors.toList());
    }

    /** RecVideoPlayer.enterFilesManager's intent; returns once the lists are read and the device checked. */
    private RemoteActivity open() {
        // setup() runs create, start and resume, so the first 3016 check is part of opening.
        screen = Robolectric.buildActivity(RemoteActivity.class, new Intent(app, RemoteActivity.class)).setup();
        // Captured at once, because later dialogs would replace what getLatestDialog returns.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The wait needs the loading dialog closed, 3001&par=2 sent, and a 3016 sent after it; the
        // contains check matters because indexOf gives -1 when the switch never went out, which
        // any 3016 would beat.
        assertTrue(Host.runUntil(() -> !loading.isShowing() && cmds().contains("3001&par=2")
                && cmds().lastIndexOf("3016") > cmds().indexOf("3001&par=2"), 10000));
        // Without a measure and layout the RecyclerViews create no holders, and
        // findViewHolderForAdapterPosition would return null.
        layout(screen.get());
        return screen.get();
    }

    /** The device's commands, thumbnails left out. */
    private List<String> cmds() {
        // Thumbnail requests go out as rows are bound and images load, so dropping them lets tests
        // compare exact command sequences.
        return dev.commands().stream().filter(c -> !c.startsWith("4001")).collect(Collectors.toList());
    }

    private static void layout(Activity a) {
        // Idles first so posted adapter updates land before the measure.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // A fixed 480 by 3000 window, so the lists lay out many rows at once; a row beyond 3000 px
        // would still have no holder.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 3000);
    }

    private static RecyclerView list(Activity a, int tab) {
        return ((ViewGroup) a.findViewById(R.id.container)).getChildAt(tab).findViewById(R.id.recyclerView);
    }

    private static View row(Activity a, int tab, int pos) {
        // Laid out again on each call because clicks and deletions change the adapter between
        // calls.
        layout(a);
        return list(a, tab).findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The texts of every row of a list, as the adapter binds them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rows(Activity a, int tab) {
        RecyclerView rv = list(a, tab);
        RecyclerView.Adapter ad = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getItemCount(); i++) {
            // A new holder is created and bound for each position, so rows off the screen are read
            // as well; raw types because the adapter's holder type is unknown here.
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            // trim drops the space texts() leaves after the last TextView.
            out.add(texts(h.itemView).trim());
        }
        return out;
    }

    /**
     * Depth first over the row's views; an INVISIBLE or GONE view gives "" with all its children,
     * and each visible TextView adds its text and a space, so TextViews "08:30" and "x.MOV" give
     * "08:30 x.MOV ".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Headers (the app's "today" or yyyy/MM/dd) and, per file, the start of its row: "HH:mm name" for videos, "HH:mm:ss" for photos. */
    private List<String> expected(List<File> files, boolean video) {
        // Today by the default time zone, the same clock the app's "today" header is compared
        // with.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        List<String> out = new ArrayList<>();
        String last = null;
        for (File f : files) {
            // Name "20240105083012.MOV" gives date "2024/01/05" and, for a video, time "08:30
            // 20240105083012.MOV"; for a photo the time is "08:30:12". Names shorter than 14
            // characters would throw here.
            String n = f.getName(), date = n.substring(0, 4) + "/" + n.substring(4, 6) + "/" + n.substring(6, 8);
            String time = n.substring(8, 10) + ":" + n.substring(10, 12) + (video ? " " + n : ":" + n.substring(12, 14));
            // A header is added only when the date differs from the previous file's, which holds
            // one header per date only for newest-first input.
            if (!date.equals(last)) out.add(date.equals(today) ? str(R.string.today) : date);
            last = date;
            out.add(time);
        }
        return out;
    }

    private static void assertRows(List<String> expected, List<String> rows) {
        // Counts must agree first; then each row only has to start with its expected text, since
        // rows also carry sizes, durations and other details.
        assertEquals(rows.toString(), expected.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) assertTrue(rows + " " + expected, rows.get(i).startsWith(expected.get(i)));
    }

    private static void confirm(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The message is checked before btn_right is pressed, so a test fails rather than
        // confirming the wrong dialog.
        assertEquals(message, ((TextView) d.findViewById(R.id.txt_msg)).getText().toString());
        d.findViewById(R.id.btn_right).performClick();
    }

    private String str(int res) { return app.getString(res); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * The local name of a downloaded video: its first 14 characters, "_", then the card name, so
     * "20240105083012.MOV" becomes "20240105083012_20240105083012.MOV".
     */
    private static String fullName(File video) { return video.getName().substring(0, 14) + "_" + video.getName(); }

    /**
     * The device's form of a card path: everything from the first "CARDV" on, with backslashes and
     * "A:\" in front, so ".../CARDV/MOVIE/RO/x.MOV" becomes "A:\CARDV\MOVIE\RO\x.MOV".
     */
    private static String devPath(File f) { return "A:\\" + f.getPath().substring(f.getPath().indexOf("CARDV")).replace('/', '\\'); }

    /**
     * Enters edit mode and presses select all; on the video tab that selects every video, as
     * editSelectsAndDeselectsAll counts.
     */
    private void edit(RemoteActivity a) {
        a.findViewById(R.id.edit_btn).performClick();
        a.findViewById(R.id.select_btn).performClick();
    }

    // Opening and the listing rules: 3015 read into both lists, newest first, a header per date, the app's "today" for today's.
    @Test
    public void opensWithBothListsNewestFirstUnderDateHeaders() {
        RemoteActivity a = open();
        // The first dialog ever shown is the loading dialog open() waited on.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof CustomProgressDialog);
        // Both lists are read before the first check.
        assertEquals(List.of("3015", "3015", "3016"), cmds().subList(0, 3));
        assertRows(expected(videos, true), rows(a, VIDEOS));
        assertRows(expected(photos, false), rows(a, PHOTOS));
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_btn).getVisibility());
    }

    @Test
    public void emptyCardHidesEditAndShowsNoneText() {
        // Every card file is removed before opening, leaving both lists empty.
        for (File f : dev.files()) assertTrue(f.delete());
        RemoteActivity a = open();
        assertEquals(0, rows(a, VIDEOS).size() + rows(a, PHOTOS).size());
        // The edit button is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_btn).getVisibility());
        assertTrue(Host.visibleTexts(a).contains(str(R.string.none_video)));
    }

    // Every resume checks with 3016; outside playback mode (-22) the screen runs 3035, 3001 par=2, 3016.
    @Test
    public void resumeChecksDeviceAndRecoversFromMinus22() {
        open();
        List<String> c = cmds();
        // From the first 3016 on: the check, 3035, the switch with 3001 par=2, and a second check,
        // after which the device reports PLAYBACK.
        assertEquals(List.of("3016", "3035", "3001&par=2", "3016"), c.subList(c.indexOf("3016"), c.size()));
        assertEquals(Device.PLAYBACK, dev.mode());
        screen.pause().resume();
        // Exactly one new command after the resume, and it must be a 3016; the extra 500 ms shows
        // that no recovery sequence follows it.
        assertTrue(Host.runUntil(() -> cmds().size() == c.size() + 1, 5000));
        Host.run(500);
        assertEquals("3016", cmds().get(c.size()));
        assertEquals(c.size() + 1, cmds().size());
    }

    // The tabs show one list at a time.
    @Test
    public void tabsSwitchBetweenVideoAndPhotoLists() {
        RemoteActivity a = open();
        View videoList = ((ViewGroup) a.findViewById(R.id.container)).getChildAt(VIDEOS);
        View photoList = ((ViewGroup) a.findViewById(R.id.container)).getChildAt(PHOTOS);
        assertTrue(videoList.isShown() && !photoList.isShown());
        a.findViewById(R.id.photo_btn).performClick();
        // Time for the tab switch to take effect before visibility is checked.
        Host.run(200);
        assertTrue(!videoList.isShown() && photoList.isShown());
        // Index 1 is the newest photo's "HH:mm:ss" row; index 0 is its date header.
        assertTrue(Host.visibleTexts(a).contains(expected(photos, false).get(1)));
        a.findViewById(R.id.video_btn).performClick();
        Host.run(200);
        assertTrue(videoList.isShown() && !photoList.isShown());
    }

    // Search, wheel at "60 min", OK: 8013 for the last hour replaces both lists.
    @Test
    public void timeFilterReplacesBothLists() {
        RemoteActivity a = open();
        a.findViewById(R.id.search_btn).performClick();
        assertTrue(a.findViewById(R.id.search_layout).isShown());
        ((WheelView) a.findViewById(R.id.wheelView)).setCurrentItem(3);
        a.findViewById(R.id.ok_btn).performClick();
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(cmds().get(cmds().size() - 1).startsWith("8013&str="));
        long hourAgo = System.currentTimeMillis() - 3600_000;
        // The expected rows are the card files modified in the last hour, so the result depends on
        // the files' modification times.
        assertRows(expected(videos.stream().filter(f -> f.lastModified() > hourAgo).collect(Collectors.toList()), true), rows(a, VIDEOS));
        assertRows(expected(photos.stream().filter(f -> f.lastModified() > hourAgo).collect(Collectors.toList()), false), rows(a, PHOTOS));
        assertFalse(a.findViewById(R.id.search_layout).isShown());
    }

    // The wheel's spans, in seconds ending now: 2 years, 2 h, 90, 60, 30, 10 min.
    @Test
    public void wheelItemsGiveTheirTimeSpans() {
        RemoteActivity a = open();
        Calendar twoYears = Calendar.getInstance();
        twoYears.add(Calendar.YEAR, -2);
        // The first span is two calendar years back from now, in seconds, so a leap day counts;
        // the rest are fixed spans, checked to within 1 second.
        long[] spans = {(System.currentTimeMillis() - twoYears.getTimeInMillis()) / 1000, 7200, 5400, 3600, 1800, 600};
        for (int i = 0; i < spans.length; i++) {
            // The command count before OK, so the first new command is this item's 8013.
            int before = cmds().size();
            a.findViewById(R.id.search_btn).performClick();
            ((WheelView) a.findViewById(R.id.wheelView)).setCurrentItem(i);
            a.findViewById(R.id.ok_btn).performClick();
            assertTrue(Host.runUntil(() -> cmds().size() > before && !ShadowDialog.getLatestDialog().isShowing(), 10000));
            // The command carries "begin-end" in seconds after "8013&str="; end must be within 5
            // seconds of now.
            String[] span = cmds().get(before).substring("8013&str=".length()).split("-");
            long begin = Long.parseLong(span[0]), end = Long.parseLong(span[1]);
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - end) < 5);
            assertTrue("item " + i + ": " + (end - begin), Math.abs(end - begin - spans[i]) <= 1);
        }
    }

    // Edit mode, select all / deselect all, a tap unselects one.
    @Test
    public void editSelectsAndDeselectsAll() {
        RemoteActivity a = open();
        a.findViewById(R.id.edit_btn).performClick();
        assertTrue(a.findViewById(R.id.download_btn).isShown() && a.findViewById(R.id.trash_btn).isShown());
        assertEquals(str(R.string.select_all), text(a, R.id.select_btn));
        a.findViewById(R.id.select_btn).performClick();
        assertEquals(str(R.string.deselect_all), text(a, R.id.select_btn));
        assertEquals(videos.size(), selected(a));
        // Row 0 is a date header, so row 1 is the newest video; a tap on it in edit mode unselects
        // it and turns the button back to select all.
        row(a, VIDEOS, 1).performClick();
        assertEquals(videos.size() - 1, selected(a));
        assertEquals(str(R.string.select_all), text(a, R.id.select_btn));
        // Select all, then deselect all, which must leave no row selected.
        a.findViewById(R.id.select_btn).performClick();
        a.findViewById(R.id.select_btn).performClick();
        assertEquals(0, selected(a));
    }

    private static int selected(Activity a) {
        RecyclerView rv = list(a, VIDEOS);
        int n = 0;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View flag = row(a, VIDEOS, i).findViewById(R.id.img_flag);
            // Header rows have no img_flag, hence the null check; a video row counts when its flag
            // background was created from cc_flag_selected.
            if (flag != null && shadowOf(flag.getBackground()).getCreatedFromResId() == R.mipmap.cc_flag_selected) n++;
        }
        return n;
    }

    // Every selected video (and its 4001 thumbnail) fetched into the phone's video folder with the progress dialog.
    @Test
    public void downloadsSelectedVideosWithThumbnails() throws Exception {
        RemoteActivity a = open();
        edit(a);
        a.findViewById(R.id.download_btn).performClick();
        confirm(str(R.string.download_video_confirm));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(Host.runUntil(() -> !progress.isShowing(), 20000));
        // The last progress text, for example "1.2/3.4 MB  56%", with two spaces before the
        // percentage.
        assertTrue(((TextView) progress.findViewById(R.id.txt_msg)).getText().toString().matches("\\S+/\\S+ MB  \\d+%"));
        // "n/total" with a single-digit n and total the number of videos.
        assertTrue(((TextView) progress.findViewById(R.id.txt_count)).getText().toString().matches("\\d/" + videos.size()));
        for (File v : videos) {
            File local = new File(CCKitUnit.VIDEO_DIR, fullName(v));
            assertArrayEquals(Files.readAllBytes(v.toPath()), Files.readAllBytes(local.toPath()));
            // Each thumbnail is the video's local name with ".MOV" turned into ".JPG", so this
            // expects .MOV videos; it is waited for because it can land after the video.
            assertTrue(Host.runUntil(() -> new File(CCKitUnit.VIDEO_DIR, fullName(v).replace(".MOV", ".JPG")).length() > 0, 5000));
        }
        // The button reads "edit" again, so the screen has left edit mode after the download.
        assertEquals(str(R.string.edit), text(a, R.id.edit_btn));
    }

    @Test
    public void downloadSkipsFilesAlreadyOnThePhone() throws Exception {
        File present = new File(CCKitUnit.VIDEO_DIR, fullName(videos.get(0)));
        // A local file already bearing the newest video's download name, with content the card's
        // file lacks.
        Files.write(present.toPath(), "kept".getBytes());
        RemoteActivity a = open();
        edit(a);
        a.findViewById(R.id.download_btn).performClick();
        confirm(str(R.string.download_video_confirm));
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
        // The existing file keeps its content while the next video is fetched in full, so the skip
        // is by name only.
        assertEquals("kept", new String(Files.readAllBytes(present.toPath())));
        assertEquals(videos.get(1).length(), new File(CCKitUnit.VIDEO_DIR, fullName(videos.get(1))).length());
    }

    // Rule: a download writes over a leftover file of the same name (one video, as the 1440p offer downloads it).
    @Test
    public void downloadOfOneVideoReplacesALeftoverFile() throws Exception {
        RemoteActivity a = open();
        File local = new File(CCKitUnit.VIDEO_DIR, fullName(videos.get(0)));
        Files.write(local.toPath(), "left from an earlier run".getBytes());
        // The private videoList, read by reflection to hand downloadFile the entry whose name
        // matches the newest video.
        List<MediaFile> list = ReflectionHelpers.getField(a, "videoList");
        a.downloadFile(list.stream().filter(f -> videos.get(0).getName().equals(f.name)).findFirst().get());
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertArrayEquals(Files.readAllBytes(videos.get(0).toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void downloadReportsLowSpace() {
        Host.freeSpace(100);
        RemoteActivity a = open();
        edit(a);
        a.findViewById(R.id.download_btn).performClick();
        confirm(str(R.string.download_video_confirm));
        assertTrue(Host.runUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString()
                .equals(str(R.string.memory_not_enough)), 10000));
        // With too little space even the first video's local file is never created.
        assertFalse(new File(CCKitUnit.VIDEO_DIR, fullName(videos.get(0))).exists());
    }

    // A photo not yet on the phone is downloaded on a tap; then a tap opens it in the viewer.
    @Test
    public void tapDownloadsPhotoThenShowsIt() throws Exception {
        RemoteActivity a = open();
        a.findViewById(R.id.photo_btn).performClick();
        // Row 1 of the photo tab is the newest photo; it is not on the phone yet, so a tap asks to
        // download it.
        row(a, PHOTOS, 1).performClick();
        confirm(str(R.string.download_photo_confirm));
        File local = new File(CCKitUnit.PHOTO_DIR, photos.get(0).getName());
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertArrayEquals(Files.readAllBytes(photos.get(0).toPath()), Files.readAllBytes(local.toPath()));
        // The same tap now opens the viewer, because the file is present under the card name.
        row(a, PHOTOS, 1).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        String n = photos.get(0).getName();
        // The viewer titles the photo with date and time from its name's first 14 digits.
        assertEquals(n.substring(0, 4) + "/" + n.substring(4, 6) + "/" + n.substring(6, 8) + " " + n.substring(8, 10) + ":"
                + n.substring(10, 12) + ":" + n.substring(12, 14), text(viewer, R.id.tv_name));
        assertEquals("160x120", text(viewer, R.id.tv_resolution));
    }

    // The selected videos deleted with 4003 one by one, locked ones skipped.
    @Test
    public void deletesSelectedUnlockedVideos() {
        RemoteActivity a = open();
        edit(a);
        a.findViewById(R.id.trash_btn).performClick();
        confirm(str(R.string.del_video_confirm));
        assertTrue(Host.runUntil(() -> str(R.string.deleteSuccess).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the success toast, a pause so any late command would still be caught by the checks
        // below.
        Host.run(500);
        // Locked videos are those in the RO folder; the card is expected to hold two.
        List<File> locked = videos.stream().filter(f -> f.getParentFile().getName().equals("RO")).collect(Collectors.toList());
        assertEquals(2, locked.size());
        for (File v : videos) {
            // Locked files remain and all others are gone; 832 then requires a 4003 for exactly
            // the unlocked ones.
            assertEquals(v.getName(), locked.contains(v), v.exists());
            assertEquals(v.getName(), !locked.contains(v), cmds().contains("4003&str=" + devPath(v)));
        }
        // Only the two locked videos keep rows.
        List<String> rows = rows(a, VIDEOS).stream().filter(r -> r.contains(".MOV")).collect(Collectors.toList());
        assertEquals(2, rows.size());
        assertEquals(str(R.string.edit), text(a, R.id.edit_btn));
    }

    // The lock icon locks a video (into RO) and unlocks a locked one (out of RO), 8011 each.
    @Test
    public void lockAndUnlockMoveTheFileAndFlipTheIcon() {
        RemoteActivity a = open();
        // The newest video as the unlocked one, and the first file the RO folder lists as the
        // locked one.
        File free = videos.get(0), locked = new File(dev.card(), "CARDV/MOVIE/RO").listFiles()[0];
        // expected() lists rows in screen order with headers, so the index of the row ending in a
        // file's name is that row's adapter position.
        int freeRow = expected(videos, true).indexOf(expected(videos, true).stream().filter(r -> r.endsWith(free.getName())).findFirst().get());
        int lockedRow = expected(videos, true).indexOf(expected(videos, true).stream().filter(r -> r.endsWith(locked.getName())).findFirst().get());
        lockIcon(a, lockedRow).performClick();
        confirm(str(R.string.unlock_confirm));
        assertTrue(Host.runUntil(() -> str(R.string.unlock_suc).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(new File(dev.card(), "CARDV/MOVIE/" + locked.getName()).exists() && !locked.exists());
        // Unlocking moves the file out of RO and shows the unlock icon on the same row.
        assertEquals(R.mipmap.cc_event_unlock, shadowOf(lockIcon(a, lockedRow).getDrawable()).getCreatedFromResId());
        lockIcon(a, freeRow).performClick();
        confirm(str(R.string.lock_confirm));
        assertTrue(Host.runUntil(() -> str(R.string.lock_suc).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(new File(dev.card(), "CARDV/MOVIE/RO/" + free.getName()).exists() && !free.exists());
        assertEquals(R.mipmap.cc_event_lock, shadowOf(lockIcon(a, freeRow).getDrawable()).getCreatedFromResId());
        assertTrue(cmds().containsAll(List.of("8011&str=" + devPath(locked), "8011&str=" + devPath(free))));
    }

    private static ImageView lockIcon(Activity a, int pos) { return row(a, VIDEOS, pos).findViewById(R.id.img_lock); }

    // A tap plays the video's URL in PlayerActivity, titled with its name.
    @Test
    public void tapPlaysVideoFromItsUrl() {
        RemoteActivity a = open();
        // The address the player is expected to stream the newest video from.
        String url = "http://192.168.1.254/CARDV/MOVIE/" + videos.get(0).getName();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each media player's shadow as it is made, so the last one's data source can be
        // compared below.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        // Registers the URL with a 10000 ms duration, so the player can prepare from it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        row(a, VIDEOS, 1).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // "pos" is the tapped row's adapter position.
        assertEquals(1, intent.getIntExtra("pos", -1));
        Activity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals(videos.get(0).getName(), text(player, R.id.toolbar_title));
        assertEquals(DataSource.toDataSource(app, Uri.parse(url)), players.get(players.size() - 1).getDataSource());
    }

    // Deleting a photo in the viewer sends 4003 and drops its row and its emptied date header.
    @Test
    public void viewerDeleteRemovesPhotoAndEmptyHeader() throws Exception {
        File last = photos.get(photos.size() - 1);
        // The oldest photo is copied to the phone first, so a tap on its row opens the viewer
        // instead of offering a download.
        Files.copy(last.toPath(), new File(CCKitUnit.PHOTO_DIR, last.getName()).toPath());
        RemoteActivity a = open();
        a.findViewById(R.id.photo_btn).performClick();
        // The last row is the oldest photo.
        row(a, PHOTOS, rows(a, PHOTOS).size() - 1).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        viewer.findViewById(R.id.tv_delete).performClick();
        confirm(str(R.string.del_photo_confirm));
        assertTrue(viewer.isFinishing());
        // The viewer's result goes back to RemoteActivity, which sends the 4003; the wait lasts
        // until the card file is gone.
        shadowOf(a).receiveResult(intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertTrue(Host.runUntil(() -> !last.exists(), 5000));
        assertTrue(cmds().contains("4003&str=" + devPath(last)));
        // The expected rows lack the oldest photo, and its date header as well when that date held
        // no other photo.
        assertRows(expected(photos.subList(0, photos.size() - 1), false), rows(a, PHOTOS));
    }

    // Back sends 3001 par=1 then 2001 par=1 and closes once both answer 0.
    @Test
    public void backSwitchesCameraToRecordingAndCloses() {
        RemoteActivity a = open();
        int n = cmds().size();
        a.findViewById(R.id.back_btn).performClick();
        assertTrue(Host.runUntil(a::isFinishing, 5000));
        // After back, exactly these two commands, in this order, and nothing else.
        assertEquals(List.of("3001&par=1", "2001&par=1"), cmds().subList(n, cmds().size()));
        assertTrue(dev.isRecording());
    }

    @Test
    public void backKeyWithFailedSwitchStaysAndSaysSo() {
        RemoteActivity a = open();
        // With the card reported absent, the 2001 step fails and the screen shows
        // switch_mode_fail.
        dev.setCardPresent(false);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.runUntil(() -> cmds().contains("2001&par=1") && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString().equals(str(R.string.switch_mode_fail)), 5000));
        // A further wait to show the screen still does not close after the failure.
        Host.run(800);
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedModeSwitchIsTriedThreeTimesThenSaysSo() {
        RemoteActivity a = open();
        int n = cmds().size();
        // The device refuses every 3001, so the switch never succeeds.
        dev.refuse(3001, true);
        a.findViewById(R.id.back_btn).performClick();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog, 5000));
        assertEquals(str(R.string.switch_mode_fail), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
        Host.run(500);
        // Exactly three 3001&par=1 attempts and no 2001 after them.
        assertEquals(Collections.nCopies(3, "3001&par=1"), cmds().subList(n, cmds().size()));
        assertFalse(a.isFinishing());
    }

    // Thumbnails of both lists come from <file URL>?custom=1&cmd=4001.
    @Test
    public void thumbnailsLoadFromTheDevice() {
        // the loader outlives each test: an earlier test's card, made in the same second, has the same file names
        ImageLoader.getInstance().clearMemoryCache();
        // The disk cache is cleared as well, since it also outlives the test.
        ImageLoader.getInstance().clearDiskCache();
        RemoteActivity a = open();
        a.findViewById(R.id.photo_btn).performClick();
        // The photo tab is shown and laid out so its rows bind and request their thumbnails too.
        layout(a);
        // The thumbnail commands as the device records them: "4001&path=" with the file's card
        // path in forward slashes.
        String v = "4001&path=/CARDV/MOVIE/" + videos.get(0).getName(), p = "4001&path=/CARDV/PHOTO/" + photos.get(0).getName();
        assertTrue(Host.runUntil(() -> dev.commands().containsAll(List.of(v, p)), 10000));
        // The video row's image must move off the video placeholder once its thumbnail arrives.
        assertTrue(Host.runUntil(() -> shadowOf(((ImageView) row(a, VIDEOS, 1).findViewById(R.id.img)).getDrawable()).getCreatedFromResId()
                != R.mipmap.cc_placeholder_video, 5000));
    }
}
