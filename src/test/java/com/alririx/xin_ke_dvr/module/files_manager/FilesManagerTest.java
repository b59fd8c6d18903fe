/*
 * Robolectric tests that walk through the file manager and the screens it opens the way a user
 * does, checking what they show against the card folder the device serves and the phone folders
 * under BitmapUtils.getSDPath(). Each test first calls an openFilesManager variant, which sets the
 * card, device and fm fields that later helpers and assertions read. That call starts the device
 * on a fresh card, goes from the language screen to the home screen and then to the file manager.
 * Moves between screens go through follow, which takes the next started intent, checks its class
 * and builds that activity from it. Waits use Host.run for a fixed number of milliseconds, or
 * Host.runUntil, whose boolean result some tests assert.
 */
package com.alririx.xin_ke_dvr.module.files_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alririx.xin_ke_dvr.HomeActivity;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.common.utils.BitmapUtils;
import com.alririx.xin_ke_dvr.module.dvr_files.ui.LockVideoEdit;
import com.alririx.xin_ke_dvr.module.dvr_files.ui.LockVideoList;
import com.alririx.xin_ke_dvr.module.dvr_files_edit.DvrEditPhotoList;
import com.alririx.xin_ke_dvr.module.dvr_files_edit.DvrEditVideoList;
import com.alririx.xin_ke_dvr.module.dvr_files_edit.DvrFilesEdit;
import com.alririx.xin_ke_dvr.module.load_files.ui.Phone_PhotoPlay;
import com.alririx.xin_ke_dvr.module.load_files.ui.PlayerActivity;
import com.alririx.xin_ke_dvr.module.load_files_edit.LoadFilesEdit;
import com.alririx.xin_ke_dvr.module.setting.LanguageSettings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.VLCApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Device;
import standin.Host;
import standin.StandIns;

/** The file manager and the screens it leads to, reached from HomeActivity, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilesManagerTest {
    /**
     * Card directory served for the current test; cardFiles and the byte and length checks read
     * expected names and contents from it.
     */
    private File card;
    /**
     * Device taken from StandIns after start; tests read its command log and lock on it to hold
     * back its replies.
     */
    private Device device;
    /**
     * File manager reached by openFilesManager; helpers that click tabs or read started intents
     * work on it.
     */
    private FilesManager fm;

    /**
     * Builds the default card layout in a new directory, so each test starts from the same files.
     */
    private FilesManager openFilesManager() {
        return openFilesManager(StandIns.makeCard(newDir()));
    }

    /**
     * Unique per call through System.nanoTime, so two tests never share a card folder; nothing
     * here deletes it afterwards.
     */
    private static File newDir() {
        return new File(System.getProperty("java.io.tmpdir"), "fm-" + System.nanoTime());
    }

    /** Language screen → HomeActivity → File manager, as the user goes; waits for the camera's video list. */
    private FilesManager openFilesManager(File cardDir) {
        card = cardDir;
        // FileProvider keeps the first external storage root it saw for the JVM; each test has another.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Must follow the assignment to card, since the device is started on that folder and
        // device() is read only after the start.
        StandIns.start(card);
        device = StandIns.device();
        Host.joinWifi("CAR_DVR_0001");
        Host.grantPermissions();
        // setup runs create, start and resume; setEnglish is passed a null View as a click handler
        // would receive one, and it is expected to start HomeActivity.
        LanguageSettings language = Robolectric.buildActivity(LanguageSettings.class).setup().get();
        language.setEnglish(null);
        HomeActivity home = follow(language, HomeActivity.class);
        // Proceeds only after the time-sync success toast, so the click below reaches a home
        // screen that has finished syncing.
        awaitToast(home.getString(R.string.synchronizationTimeSuccess));
        click(home, home.getString(R.string.abe_home_files));
        // The click may start the file manager only later; peek leaves the intent queued so follow
        // can still take it.
        Host.runUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 5000);
        fm = follow(home, FilesManager.class);
        // Waits until the device has logged the command "3015" and the shared static dvrVideoList
        // has entries, then gives follow-up work 200 ms so lists are drawn before tests read them.
        Host.runUntil(() -> device.commands().contains("3015") && !VLCApplication.dvrVideoList.isEmpty(), 5000);
        Host.run(200);
        return fm;
    }

    /**
     * Consumes the next started intent, so a second call sees only later starts; fails at once
     * when nothing was started or the class differs, and builds the activity from the same intent
     * so its extras reach it.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Looks only at the latest toast, so an earlier toast with the same text satisfies it at once;
     * call ShadowToast.reset first when the same text is expected twice.
     */
    private static void awaitToast(String s) {
        assertTrue("toast " + s, Host.runUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /**
     * Depth-first search in child order that returns the first match; a view that is not VISIBLE
     * is skipped together with its whole subtree.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // && binds tighter than ||, so the text test applies only to TextViews, while the content
        // description test applies to every view, buttons and images included.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) || text.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Fails with the missing text rather than a NullPointerException when no visible view matches.
     */
    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no " + text, v);
        v.performClick();
    }

    /** Checks the latest dialog shows content, then presses OK. */
    private static void confirm(Activity a, int content) {
        // Requires that a dialog has been shown; the latest one is taken even if it has already
        // been dismissed.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(root, a.getString(content)));
        find(root, a.getString(R.string.queding)).performClick();
    }

    /** Lays the screen out now (binding list rows) without running queued callbacks. */
    private static void layout(Activity a) {
        // Measures with EXACTLY at the current size, so the list lays out and binds its rows for
        // its existing height right away instead of waiting for a queued layout pass.
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
        d.layout(0, 0, d.getWidth(), d.getHeight());
    }

    /** The text of textId in every data row of list, as the list draws them. */
    private static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        // Starts after the header views because the adapter count includes them; with one header
        // and three items the count is 4, and positions 1 to 3 give three names.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return out;
    }

    /** Simple names of the fragments whose views are on screen. */
    private static Set<String> shown(FragmentActivity a) {
        Set<String> out = new HashSet<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getView() != null && f.getView().isShown()) out.add(f.getClass().getSimpleName());
        return out;
    }

    /** Names in a card folder, newest first (names start with the recording time). */
    private List<String> cardFiles(String folder) {
        List<String> names = new ArrayList<>();
        // The File::isFile filter drops subfolders such as RO; a missing folder makes listFiles
        // return null and this loop throw.
        for (File f : new File(card, folder).listFiles(File::isFile)) names.add(f.getName());
        // Reverse string order puts the greatest leading digits first, matching the newest-first
        // order the lists use.
        names.sort(Collections.reverseOrder());
        return names;
    }

    private static File phoneDir(String name) {
        // Created when missing so tests can write into it before the app has opened it; the File
        // is returned whether or not mkdirs succeeded.
        File d = new File(BitmapUtils.getSDPath(), name);
        d.mkdirs();
        return d;
    }

    @Test
    public void tabsSwitchAndTheEditorsOpen() {
        openFilesManager();
        assertEquals(new HashSet<>(Arrays.asList("DvrFiles", "VideoList")), shown(fm));
        fm.findViewById(R.id.dvr_photo).performClick();
        Host.run(300);
        assertEquals(new HashSet<>(Arrays.asList("DvrFiles", "PhotoList")), shown(fm));
        click(fm, fm.getString(R.string.edit));
        // getNextStartedActivity consumes the editor intent, so the later check at the phone
        // editor sees only that start.
        assertEquals(DvrFilesEdit.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
        fm.findViewById(R.id.load_files).performClick();
        Host.run(300);
        assertEquals(new HashSet<>(Arrays.asList("LoadFiles", "Phone_VideoList")), shown(fm));
        fm.findViewById(R.id.load_photo).performClick();
        Host.run(300);
        assertEquals(new HashSet<>(Arrays.asList("LoadFiles", "Phone_PhotoList")), shown(fm));
        click(fm, fm.getString(R.string.edit));
        assertEquals(LoadFilesEdit.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
        click(fm, fm.getString(R.string.cd_back));
        // The back control is found by its content description and finishes the file manager.
        assertTrue(fm.isFinishing());
    }

    // Rule: leaving the file manager before the camera's list comes back, the request then failing, ends quietly.
    @Test
    public void leavingBeforeTheVideoListFailsEndsQuietly() {
        openFilesManager();
        synchronized (device) { // holding the camera holds its replies: it answers only after the user has left
            // A second file manager built from the same intent sends its own list request while
            // the device cannot answer.
            ActivityController<FilesManager> again = Robolectric.buildActivity(FilesManager.class, fm.getIntent()).setup();
            // The switch-off makes that pending request fail once the lock is released.
            device.switchOn(false);
            // The activity is destroyed before the lock is released, so the failure is handled by
            // a screen that is already gone.
            again.pause().stop().destroy();
        }
        // Passes as long as nothing throws while the delayed failure is delivered.
        Host.run(1000);
    }

    @Test
    public void cameraVideoListLeavesOutLockedVideosAndPhotosAndPlaysARow() {
        openFilesManager();
        ListView list = fm.findViewById(R.id.video_list);
        List<String> movies = cardFiles("CARDV/MOVIE");
        // Rows must match the MOVIE files exactly and newest first; the RO subfolder is left out
        // because cardFiles skips folders.
        assertEquals(movies, rows(list, R.id.video_name));
        // Set for the default card with several videos; aCardWithOneVideoIsReadAsOneFile checks
        // the opposite case.
        assertTrue(VLCApplication.noOneFile);
        String first = movies.get(0);
        // Waits for the device to log the command carrying the path of the first video, which the
        // list requests for its top row.
        assertTrue(Host.runUntil(() -> device.commands().contains("4001&path=/CARDV/MOVIE/" + first), 5000));
        // Position 0 opens the locked-video list, so camera videos start at position 1.
        list.performItemClick(null, 0, 0);
        assertEquals(LockVideoList.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
        // Position 1 is the newest video, movies.get(0); playing it online needs the confirmation
        // handled next.
        list.performItemClick(null, 1, 1);
        confirm(fm, R.string.lookVideoOnLine);
        Intent play = shadowOf(fm).peekNextStartedActivity();
        assertEquals(first, play.getStringExtra("video_play"));
        // The phone extra is 0 for a camera video and 1 for a phone video, as
        // phoneVideosPlayAndShare checks.
        assertEquals(0, play.getIntExtra("phone", -1));
        PlayerActivity player = follow(fm, PlayerActivity.class);
        assertEquals(first, ((TextView) player.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void aCardWithOneVideoIsReadAsOneFile() throws IOException {
        File dir = newDir();
        new File(dir, "CARDV/MOVIE").mkdirs();
        // Writes exactly one 2048-byte video into an otherwise empty card, with no photos or
        // locked folders.
        Files.write(new File(dir, "CARDV/MOVIE/20261212101500_0001.MOV").toPath(), new byte[2048]);
        openFilesManager(dir);
        assertFalse(VLCApplication.noOneFile);
        assertEquals(Collections.singletonList("20261212101500_0001.MOV"), rows(fm.findViewById(R.id.video_list), R.id.video_name));
    }

    @Test
    public void cameraPhotoListShowsThePhotosFromTheCamera() {
        openFilesManager();
        fm.findViewById(R.id.dvr_photo).performClick();
        Host.run(200);
        ListView list = fm.findViewById(R.id.photo_list);
        // The photo list loads asynchronously after the tab switch, so rows are read only after
        // the adapter has entries.
        Host.runUntil(() -> list.getAdapter().getCount() > 0, 5000);
        List<String> photos = cardFiles("CARDV/PHOTO");
        assertEquals(photos, rows(list, R.id.dvr_file_name));
        assertTrue(Host.runUntil(() -> device.commands().contains("4001&path=/CARDV/PHOTO/" + photos.get(0)), 5000));
        // The photo list has no header: position 1 is photos.get(1), and the tag extra carries
        // that index to the viewer.
        list.performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(fm).peekNextStartedActivity().getIntExtra("tag", 0));
        Phone_PhotoPlay play = follow(fm, Phone_PhotoPlay.class);
        TextView title = play.findViewById(R.id.photo_title);
        String folder = "http://192.168.1.254/CARDV/PHOTO/";
        assertEquals(photos.get(1), title.getText().toString());
        awaitPhoto(play, folder + photos.get(1));
        // nextSheet moves one photo on; after index 2 a further step shows the lastPiece toast, so
        // the default card holds three photos.
        play.nextSheet(null);
        assertEquals(photos.get(2), title.getText().toString());
        awaitPhoto(play, folder + photos.get(2));
        play.nextSheet(null);
        // At the last photo the title stays put and only the toast changes.
        assertEquals(play.getString(R.string.lastPiece), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until the photo load the viewer started last has ended (its HUD gone), so that none is left running,
     * then checks it shows the photo at uri, which the loader keeps in memory under the uri, "_" and the view's size.
     */
    private static void awaitPhoto(Phone_PhotoPlay play, String uri) {
        // The latest dialog is taken to be the viewer's loading HUD and must exist; waiting for it
        // to close keeps a later load from finishing over the next check.
        assertTrue("photo load ended", Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        Drawable shown = ((ImageView) play.findViewById(R.id.look_image)).getDrawable();
        // The loader's memory cache keys start with uri followed by "_", so this matches every
        // cached size of that photo and checks that the ImageView holds that very bitmap.
        assertTrue(uri, shown instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(uri + "_",
                ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) shown).getBitmap()));
    }

    private LockVideoList openLockVideoList() {
        return openLockVideoList(StandIns.makeCard(newDir()));
    }

    private LockVideoList openLockVideoList(File cardDir) {
        openFilesManager(cardDir);
        ((ListView) fm.findViewById(R.id.video_list)).performItemClick(null, 0, 0);
        LockVideoList locked = follow(fm, LockVideoList.class);
        // Counts locked files in both RO folders; the wait for the shared lockVideoList to reach
        // that size is not asserted, so a timeout shows up later as wrong rows.
        int n = cardFiles("CARDV/MOVIE/RO").size() + cardFiles("CARDV/RO").size();
        Host.runUntil(() -> VLCApplication.lockVideoList.size() == n, 5000);
        return locked;
    }

    /** The small card with ten more locked videos, a list longer than the screen. */
    private static File longLockedCard() throws IOException {
        File dir = StandIns.makeCard(newDir());
        // Ten extra 40000-byte locked videos: for i = 3 the format gives middle digits 03 and
        // suffix _0023, so names stay unique and sort in i order.
        for (int i = 0; i < 10; i++)
            Files.write(new File(dir, String.format("CARDV/MOVIE/RO/2026121110%02d00_%04d.MOV", i, 20 + i)).toPath(), new byte[40000]);
        return dir;
    }

    @Test
    public void lockedVideoListShowsTheLockedVideosPlaysAndOpensTheEditor() {
        LockVideoList locked = openLockVideoList();
        ListView list = locked.findViewById(R.id.lock_video_list);
        // Expects exactly two rows for the default card: the newest file from MOVIE/RO first, then
        // the newest from the top-level RO folder.
        List<String> ro = Arrays.asList(cardFiles("CARDV/MOVIE/RO").get(0), cardFiles("CARDV/RO").get(0));
        assertEquals(ro, rows(list, R.id.dvr_file_name));
        list.performItemClick(null, 0, 0);
        confirm(locked, R.string.lookVideoOnLine);
        // The play extra is the full web path to the first locked file, not just its name as in
        // the camera video list.
        assertEquals("http://192.168.1.254/CARDV/MOVIE/RO/" + ro.get(0), shadowOf(locked).getNextStartedActivity().getStringExtra("video_play"));
        click(locked, locked.getString(R.string.edit));
        assertEquals(LockVideoEdit.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
    }

    private LockVideoEdit openLockVideoEdit() {
        return openLockVideoEdit(StandIns.makeCard(newDir()));
    }

    private LockVideoEdit openLockVideoEdit(File cardDir) {
        LockVideoList locked = openLockVideoList(cardDir);
        click(locked, locked.getString(R.string.edit));
        LockVideoEdit edit = follow(locked, LockVideoEdit.class);
        // Gives the editor time to fill and lay out its rows before tests read them by child
        // index.
        Host.run(200);
        return edit;
    }

    private static View row(LockVideoEdit edit, int i, int id) {
        // getChildAt takes the index among rows on screen, not the adapter position, so it matches
        // the data only while the list is scrolled to its top.
        return ((ListView) edit.findViewById(R.id.lock_video_edit)).getChildAt(i).findViewById(id);
    }

    @Test
    public void lockVideoEditDownloadsTheSelectedVideoIntoDVRvideo() throws IOException {
        LockVideoEdit edit = openLockVideoEdit();
        String name = cardFiles("CARDV/MOVIE/RO").get(0);
        row(edit, 0, R.id.lock_video_select_layout).performClick();
        // A tap on the select area shows the ticked mark on that row.
        assertEquals(View.VISIBLE, row(edit, 0, R.id.lock_video_select).getVisibility());
        edit.findViewById(R.id.lock_edit_video_download).performClick();
        awaitToast(edit.getString(R.string.downloadSuccessfully));
        // Compares whole contents, so a partly downloaded or padded copy fails.
        assertArrayEquals(Files.readAllBytes(new File(card, "CARDV/MOVIE/RO/" + name).toPath()),
                Files.readAllBytes(new File(phoneDir("DVRvideo"), name).toPath()));
        assertEquals("100%", ((TextView) row(edit, 0, R.id.lock_edit_video_progress)).getText().toString());
        // After the download the row returns to unselected and the download button is shown again.
        assertEquals(View.VISIBLE, row(edit, 0, R.id.lock_video_unselect).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lock_edit_video_download).getVisibility());
    }

    @Test
    public void lockVideoEditCancelsOneDownload() {
        LockVideoEdit edit = openLockVideoEdit();
        row(edit, 0, R.id.lock_video_select_layout).performClick();
        edit.findViewById(R.id.lock_edit_video_download).performClick();
        // Existing row views are only rebound when laid out, so the cancel control is read after
        // this call.
        layout(edit); // binds the row, which starts its download
        View cancel = row(edit, 0, R.id.lock_edit_video_cancel_download);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        Host.run(1000);
        // Waiting a second and finding no success toast shows the cancelled download did not
        // complete.
        assertFalse(ShadowToast.showedToast(edit.getString(R.string.downloadSuccessfully)));
        assertEquals(View.VISIBLE, row(edit, 0, R.id.lock_video_unselect).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lock_edit_video_download).getVisibility());
    }

    @Test
    public void lockVideoEditSelectAllRefusedWhileDownloadingAndCancelAll() {
        LockVideoEdit edit = openLockVideoEdit();
        // The control with this id ticks every row, as the loop below shows, and then the
        // selectall control is shown.
        edit.findViewById(R.id.lock_video_selectnone).performClick();
        layout(edit);
        for (int i = 0; i < 2; i++) assertEquals(View.VISIBLE, row(edit, i, R.id.lock_video_select).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lock_video_selectall).getVisibility());
        edit.findViewById(R.id.lock_edit_video_download).performClick();
        layout(edit);
        // While downloads run, the selectall control refuses with the pleaseCancelDownload toast
        // instead of changing selection.
        edit.findViewById(R.id.lock_video_selectall).performClick();
        assertEquals(edit.getString(R.string.pleaseCancelDownload), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.lock_edit_video_canceldowload).performClick();
        // The cancel-all button asks first; confirming with OK cancels every running download.
        confirm(edit, R.string.cancelAllButton);
        layout(edit);
        Host.run(1000);
        for (int i = 0; i < 2; i++) assertEquals(View.VISIBLE, row(edit, i, R.id.lock_video_unselect).getVisibility());
        assertFalse(ShadowToast.showedToast(edit.getString(R.string.downloadSuccessfully)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lock_edit_video_download).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lock_video_selectnone).getVisibility());
    }

    @Test
    public void lockVideoEditDownloadsEverySelectedRowOfAListLongerThanTheScreen() throws IOException {
        LockVideoEdit edit = openLockVideoEdit(longLockedCard());
        ListView list = edit.findViewById(R.id.lock_video_edit);
        // Checks that some rows are off screen, so the download must cover rows that have never
        // been bound.
        assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
        edit.findViewById(R.id.lock_video_selectnone).performClick();
        edit.findViewById(R.id.lock_edit_video_download).performClick();
        // The download button returns only after the whole batch ends, hence the longer wait of 10
        // seconds.
        assertTrue(Host.runUntil(() -> edit.findViewById(R.id.lock_edit_video_download).getVisibility() == View.VISIBLE, 10000));
        for (String n : cardFiles("CARDV/MOVIE/RO"))
            assertEquals(n, new File(card, "CARDV/MOVIE/RO/" + n).length(), new File(phoneDir("DVRvideo"), n).length());
    }

    /** Scrolls the list down row by row, as a finger does, then back to its top. */
    private static void scrollDownAndBack(LockVideoEdit edit) {
        ListView list = edit.findViewById(R.id.lock_video_edit);
        // Six steps of a third of the height scroll about two screens, so the top rows' views are
        // recycled for rows further down.
        for (int i = 0; i < 6; i++) list.scrollListBy(list.getHeight() / 3);
        list.setSelection(0);
        // setSelection(0) returns to the top, and the layout rebinds the rows now so row 0 shows
        // the first item again.
        layout(edit);
    }

    @Test
    public void lockVideoEditRowScrolledOutAndBackCancelsItsOwnDownload() throws IOException {
        LockVideoEdit edit = openLockVideoEdit(longLockedCard());
        edit.findViewById(R.id.lock_video_selectnone).performClick();
        edit.findViewById(R.id.lock_edit_video_download).performClick();
        layout(edit);
        // Before any download reports, the first row scrolls out, its view shows a row further down, and it comes back.
        scrollDownAndBack(edit);
        // Cancels the first row's download through the view it has after coming back.
        row(edit, 0, R.id.lock_edit_video_cancel_download).performClick();
        scrollDownAndBack(edit);
        // After another round of recycling, the cancel control is still gone on row 0, so the
        // cancellation stayed with that row's item and not with a reused view.
        assertEquals(View.GONE, row(edit, 0, R.id.lock_edit_video_cancel_download).getVisibility());
        assertEquals(View.VISIBLE, row(edit, 0, R.id.lock_video_unselect).getVisibility());
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
        // Matches the exact class only, so subclasses are not returned; returns null when no such
        // fragment exists.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.getClass() == cls) return cls.cast(f);
        return null;
    }

    private DvrFilesEdit openDvrEditor() {
        openFilesManager();
        // The editor opens from the camera video tab that the file manager starts on.
        click(fm, fm.getString(R.string.edit));
        DvrFilesEdit edit = follow(fm, DvrFilesEdit.class);
        Host.run(200);
        return edit;
    }

    @Test
    public void dvrEditorDownloadsAndDeletesOnTheCamera() throws IOException {
        DvrFilesEdit edit = openDvrEditor();
        List<String> movies = cardFiles("CARDV/MOVIE");
        View videos = fragment(edit, DvrEditVideoList.class).getView();
        ListView list = videos.findViewById(R.id.dvr_edit_list);
        // The edit list has no header, so position 0 ticks the newest video.
        list.performItemClick(null, 0, 0);
        videos.findViewById(R.id.dvr_edit_download).performClick();
        awaitToast(edit.getString(R.string.downloadSuccessfully));
        assertEquals(new File(card, "CARDV/MOVIE/" + movies.get(0)).length(), new File(phoneDir("DVRvideo"), movies.get(0)).length());
        // The download cleared the selection, so ticking position 1 leaves the delete acting on
        // movies.get(1) alone.
        list.performItemClick(null, 1, 1);
        videos.findViewById(R.id.dvr_edit_delete).performClick();
        confirm(edit, R.string.isDeleteSelecte);
        awaitToast(edit.getString(R.string.deleteSuccess));
        assertFalse(new File(card, "CARDV/MOVIE/" + movies.get(1)).exists());
        // Three rows remain after one deletion, so the default card holds four videos in MOVIE.
        assertEquals(3, list.getAdapter().getCount());
        edit.findViewById(R.id.dvr_edit_photo).performClick();
        Host.run(200);
        View photos = fragment(edit, DvrEditPhotoList.class).getView();
        ListView photoList = photos.findViewById(R.id.dvr_edit_list);
        // Photos load asynchronously after the tab switch; select-all is pressed only once all
        // three are listed.
        Host.runUntil(() -> photoList.getAdapter().getCount() == 3, 5000);
        photos.findViewById(R.id.dvr_edit_select_all).performClick();
        photos.findViewById(R.id.dvr_edit_download).performClick();
        // Counts every entry in the phone photo folder, so it expects that folder to hold only the
        // three downloaded photos.
        assertTrue(Host.runUntil(() -> phoneDir("DVRphoto").list().length == 3, 5000));
    }

    @Test
    public void dvrEditorKeepsItsTabWhileDownloading() {
        DvrFilesEdit edit = openDvrEditor();
        View videos = fragment(edit, DvrEditVideoList.class).getView();
        ((ListView) videos.findViewById(R.id.dvr_edit_list)).performItemClick(null, 0, 0);
        videos.findViewById(R.id.dvr_edit_download).performClick();
        // Switching tabs during a download is refused with a toast, and the photo fragment is
        // never created.
        edit.findViewById(R.id.dvr_edit_photo).performClick();
        assertEquals(edit.getString(R.string.pleaseCancelDownload), ShadowToast.getTextOfLatestToast());
        assertNull(fragment(edit, DvrEditPhotoList.class));
        awaitToast(edit.getString(R.string.downloadSuccessfully));
        // Once the download has finished, the same tab switch goes through.
        edit.findViewById(R.id.dvr_edit_photo).performClick();
        Host.run(200);
        assertNotNull(fragment(edit, DvrEditPhotoList.class));
    }

    @Test
    public void phoneEditorsDeleteTheSelectedVideosAndPhotos() throws IOException {
        openFilesManager();
        File videos = phoneDir("DVRvideo"), photos = phoneDir("DVRphoto");
        // The files are written after the file manager is open but before the phone tab is shown,
        // so the tab lists them when it loads.
        for (String n : new String[]{"20261212101500_0001.MOV", "20261212102000_0002.MOV"}) Files.write(new File(videos, n).toPath(), new byte[100]);
        for (String n : new String[]{"20261212103000_0003.JPG", "20261212104000_0004.JPG"}) Files.write(new File(photos, n).toPath(), new byte[100]);
        fm.findViewById(R.id.load_files).performClick();
        Host.run(300);
        click(fm, fm.getString(R.string.edit));
        LoadFilesEdit edit = follow(fm, LoadFilesEdit.class);
        Host.run(300);
        ListView list = edit.findViewById(R.id.load_edit_video_list);
        // Reads the name from the top row instead of assuming the list order, then ticks that row.
        String ticked = ((TextView) list.getChildAt(0).findViewById(R.id.load_edit_video_name)).getText().toString();
        list.getChildAt(0).findViewById(R.id.load_edit_video_select_layout).performClick();
        edit.findViewById(R.id.load_edit_video_delete).performClick();
        confirm(edit, R.string.isDeleteSelecte);
        awaitToast(edit.getString(R.string.deleteSuccess));
        assertFalse(new File(videos, ticked).exists());
        assertEquals(1, videos.list().length);
        edit.findViewById(R.id.load_edit_photo).performClick();
        Host.run(300);
        // The control with this id ticks every photo, since both photos are expected to be
        // deleted.
        edit.findViewById(R.id.load_edit_photo_selectnone).performClick();
        // Clears the earlier deleteSuccess toast so the next wait matches only the second
        // deletion's toast.
        ShadowToast.reset();
        edit.findViewById(R.id.load_edit_photo_delete).performClick();
        confirm(edit, R.string.isDeleteSelecte);
        awaitToast(edit.getString(R.string.deleteSuccess));
        assertEquals(0, photos.list().length);
    }

    @Test
    public void phoneEditorOpensEmptyWhenItsFolderCannotBeListed() throws IOException {
        openFilesManager();
        File videos = phoneDir("DVRvideo");
        // delete removes the folder only when it is empty; the file written next takes its place.
        videos.delete();
        Files.write(videos.toPath(), new byte[0]); // a file where the folder should be: listing it gives nothing
        fm.findViewById(R.id.load_files).performClick();
        Host.run(300);
        click(fm, fm.getString(R.string.edit));
        LoadFilesEdit edit = follow(fm, LoadFilesEdit.class);
        Host.run(300);
        // The editor must open with no rows instead of failing when the listing gives nothing.
        assertEquals(0, ((ListView) edit.findViewById(R.id.load_edit_video_list)).getCount());
    }

    /** Checks a share went out as a content Uri of the app's FileProvider that stands for file. */
    private void assertShared(String type, File file) throws Exception {
        // Consumes the next started intent, which must be a chooser wrapping the send intent.
        Intent chooser = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri must come from the app's FileProvider authority, and the read grant flag lets
        // the receiving app open it.
        assertEquals("com.alririx.xin_ke_dvr.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Queries the provider for the Uri; try-with-resources closes the cursor, and moveToFirst
        // requires at least one row.
        try (Cursor c = fm.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Display name and size must match the phone file, so the Uri resolves to that file
            // and not just to one with the same name.
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void phonePhotosOpenInTheViewerAndShare() throws Exception {
        openFilesManager();
        File photos = phoneDir("DVRphoto");
        List<String> names = cardFiles("CARDV/PHOTO").subList(0, 2);
        // Copies the two newest card photos and adds a text file that the phone photo list must
        // not show.
        for (String n : names) Files.copy(new File(card, "CARDV/PHOTO/" + n).toPath(), new File(photos, n).toPath());
        Files.write(new File(photos, "notes.txt").toPath(), new byte[10]);
        fm.findViewById(R.id.load_files).performClick();
        Host.run(300);
        fm.findViewById(R.id.load_photo).performClick();
        Host.run(300);
        ListView list = fm.findViewById(R.id.phone_photo_list);
        List<String> rows = rows(list, R.id.phone_photo_name);
        // Compared as sets because the test does not fix the order of the phone list; later steps
        // follow the order the list drew.
        assertEquals(new HashSet<>(names), new HashSet<>(rows));
        list.performItemClick(null, 0, 0);
        Phone_PhotoPlay play = follow(fm, Phone_PhotoPlay.class);
        TextView title = play.findViewById(R.id.photo_title);
        // Phone photos are loaded from file URIs under the phone folder, which is also their cache
        // key in awaitPhoto.
        String folder = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/";
        assertEquals(rows.get(0), title.getText().toString());
        awaitPhoto(play, folder + rows.get(0));
        play.nextSheet(null);
        assertEquals(rows.get(1), title.getText().toString());
        awaitPhoto(play, folder + rows.get(1));
        play.previousSheet(null);
        assertEquals(rows.get(0), title.getText().toString());
        awaitPhoto(play, folder + rows.get(0));
        // Going back from the first photo keeps the title and shows the firstPiece toast.
        play.previousSheet(null);
        assertEquals(rows.get(0), title.getText().toString());
        assertEquals(play.getString(R.string.firstPiece), ShadowToast.getTextOfLatestToast());
        // The listener is called directly with a null view; position 1 is rows.get(1) because the
        // phone list has no header.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertShared("image/*", new File(photos, rows.get(1)));
    }

    @Test
    public void phoneVideosPlayAndShare() throws Exception {
        openFilesManager();
        File videos = phoneDir("DVRvideo");
        String name = cardFiles("CARDV/MOVIE").get(0);
        Files.copy(new File(card, "CARDV/MOVIE/" + name).toPath(), new File(videos, name).toPath());
        // The text file must not show up as a row; only the copied video is listed.
        Files.write(new File(videos, "notes.txt").toPath(), new byte[10]);
        fm.findViewById(R.id.load_files).performClick();
        Host.run(300);
        ListView list = fm.findViewById(R.id.phone_video_list);
        assertEquals(Collections.singletonList(name), rows(list, R.id.phone_video_name));
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(fm).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The phone extra is 1 and video_play carries the bare file name for a video stored on the
        // phone.
        assertEquals(1, play.getIntExtra("phone", 0));
        assertEquals(name, play.getStringExtra("video_play"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertShared("video/*", new File(videos, name));
    }
}
