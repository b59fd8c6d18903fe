package com.alririx.xin_ke_dvr.ccadk.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKitUnit;
import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.view.PhotoView;
import com.alririx.xin_ke_dvr.ccadk.view.ViewPagerFixed;
import com.alririx.xin_ke_dvr.module.load_files.ui.PlayerActivity;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.Host;
import standin.StandIns;

/** The phone album (DVRActivity's album tab) on folders holding files named as downloads name them. */
@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {
    // Videos are saved as <yyyyMMddHHmmss>_<device name> with a .JPG thumbnail beside; photos keep the device name.
    static final String A = "20261211143000_20261211143000_0008", B = "20261211090000_20261211090000_0006",
            C = "20261210081500_20261210081500_0004";
    /**
     * Photos keep the device's name after the 14-digit time: P1 is the only photo of 2026/12/11,
     * while P2 and P3 share 2026/12/10.
     */
    static final String P1 = "20261211150000_0009.JPG", P2 = "20261210093000_0003.JPG", P3 = "20261210091500_0002.JPG";
    /**
     * Prefix of every shared content URI; the video folder maps to MOVIE/ and the photo folder to
     * PHOTO/ beneath it.
     */
    static final String AUTHORITY = "content://com.alririx.xin_ke_dvr.fileprovider/external/IPCAM/";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A card folder named with nanoTime, so no test sees files an earlier one left behind.
        StandIns.start(StandIns.makeCard(new File(System.getProperty("java.io.tmpdir"), "card-" + System.nanoTime())));
        // A well-formed catalogue answer with an empty data list, for the launcher's request.
        StandIns.updateServer().setAppCatalogue("{\"code\":\"200\",\"message\":\"ok\",\"data\":[]}");
        Host.grantPermissions();
        // Each test gets a new external storage root; FileProvider keeps the first one it saw for the JVM.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Writes the phone folders: three videos (B without thumbnail) and, if asked, three photos. */
    private void fillFolders(boolean photos) throws Exception {
        // Durations in ms give the shown texts: 125000 is 02:05, 3725000 is 62:05 (minutes are not
        // rolled into hours), 9000 is 00:09.
        video(A + ".MOV", 1920, 1080, "125000", 160);
        // Thumbnail width 0 means B gets no JPG beside it.
        video(B + ".TS", 1280, 720, "3725000", 0);
        video(C + ".MP4", 640, 480, "9000", 320);
        if (!photos) return;
        for (String p : new String[]{P1, P2, P3}) {
            File f = new File(CCKitUnit.PHOTO_DIR, p);
            jpeg(f, 160, 120);
            // Pads each photo to 1310720 bytes (1.25 x 1048576), which the viewer shows as
            // "1.25MB"; the JPEG must stay smaller than that or the array size goes negative.
            Files.write(f.toPath(), new byte[1310720 - (int) f.length()], StandardOpenOption.APPEND); // 1.25 MB
        }
    }

    private void video(String name, int w, int h, String millis, int thumbWidth) throws Exception {
        File f = new File(CCKitUnit.VIDEO_DIR, name);
        // 1572864 bytes is 1.5 x 1048576, shown as "1.50 MB"; the content is zeros, so duration
        // and resolution can only come from the metadata below.
        Files.write(f.toPath(), new byte[1572864]);
        // The thumbnail takes the name up to the first dot plus .JPG, at 4:3, e.g. width 160 gives
        // 160x120.
        if (thumbWidth > 0) jpeg(new File(CCKitUnit.VIDEO_DIR, name.substring(0, name.indexOf('.')) + ".JPG"), thumbWidth, thumbWidth * 3 / 4);
        // The host's part: the platform's media reader knows these files.
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(f));
        // The media reader's answers are keyed by this file's URI; without them the album has no
        // duration or resolution for the file.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
    }

    private static void jpeg(File f, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Colours vary with the file name and position, so every image differs from the others.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, f.getName().hashCode() ^ (x * y));
        ImageIO.write(img, "jpg", f);
    }

    /** From the launcher: the album tab, then the started LocalActivity until both lists are read. */
    private LocalActivity open(int videoRows, int photoRows) {
        // Waiting on videoRows files covers every video, because the row count also includes
        // headers.
        return open(videoRows, photoRows, videoRows);
    }

    /** As open, waiting for the details of the first detailed videos only. */
    private LocalActivity open(int videoRows, int photoRows, int detailed) {
        // Reaches the album as a user does: the launcher's album tab starts LocalActivity.
        Activity dvr = Robolectric.buildActivity(DVRActivity.class).setup().get();
        dvr.findViewById(R.id.txt_album).performClick();
        Intent intent = shadowOf(dvr).getNextStartedActivity();
        assertEquals(LocalActivity.class.getName(), intent.getComponent().getClassName());
        LocalActivity local = Robolectric.buildActivity(LocalActivity.class, intent).setup().get();
        // flag 0 marks file rows and flag 5 marks date headers; both lists count headers, and the
        // details arrive later than the lists, so their durations are awaited too.
        assertTrue(Host.runUntil(() -> LocalActivity.videoList.size() == videoRows && LocalActivity.photoList.size() == photoRows
                && LocalActivity.videoList.stream().filter(f -> f.flag == 0).limit(detailed).allMatch(f -> f.duration != null), 10000));
        // Lets the adapter updates posted after loading run.
        settle();
        return local;
    }

    private static void settle() {
        // Advances the main looper by 500 ms of clock time, so delayed posts run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static RecyclerView list(Activity local, int tab) {
        // The container holds the video fragment's view, then the photo fragment's.
        return ((ViewGroup) local.findViewById(R.id.container)).getChildAt(tab).findViewById(R.id.recyclerView);
    }

    private static void tap(Activity local, int tab, int row) {
        // The row must be laid out, because the holder lookup returns null for a row that is off
        // screen.
        list(local, tab).findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    private static void tapOn(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        settle();
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // btn_right is the dialog's confirming button.
        dialog.findViewById(R.id.btn_right).performClick();
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(List<MediaFile> list) {
        List<String> out = new ArrayList<>();
        // Headers appear as their date text and files as their name, so expected lists interleave
        // the two.
        for (MediaFile f : list) out.add(f.flag == 5 ? f.date : f.name);
        return out;
    }

    /** The chooser's target intent, checked to be a grant of readable content URIs of the app's FileProvider. */
    private Intent chosen(Activity a) {
        // Sharing goes through a chooser; the real send intent sits in EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    private void assertServes(Uri uri, File file) throws Exception {
        // The manifest's provider answers for the URI with the file's name and size.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    // Both tabs with date headers and times from the names' first 14 digits, rows newest first under one
    // header per date; resolution, size and duration on each video.
    @Test
    public void albumShowsBothTabsWithDateHeadersAndVideoDetails() throws Exception {
        fillFolders(true);
        LocalActivity local = open(5, 5);
        // Each header comes before its files, and the newest date comes first.
        assertEquals(Arrays.asList("2026/12/11", A + ".MOV", B + ".TS", "2026/12/10", C + ".MP4"), rows(LocalActivity.videoList));
        assertEquals(Arrays.asList("2026/12/11", P1, "2026/12/10", P2, P3), rows(LocalActivity.photoList));
        List<String> texts = Host.visibleTexts(local);
        // "1.50 MB" comes from 1572864 bytes and "62:05" from 3725000 ms.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("2026/12/11", "14:30:00", "1080P", "1.50 MB", "02:05",
                "09:00:00", "720P", "62:05", "2026/12/10", "08:15:00", "480P", "00:09")));
        // The photo time 15:00:00 is absent because only the video tab's list is visible.
        assertFalse(texts.contains("15:00:00"));
        local.findViewById(R.id.photo_btn).performClick();
        settle();
        texts = Host.visibleTexts(local);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("2026/12/11", "15:00:00", "2026/12/10", "09:30:00", "09:15:00")));
        assertFalse(texts.contains("14:30:00"));
    }

    // Empty folder: the "none" view of that tab.
    @Test
    public void emptyPhotoFolderShowsTheNoneView() throws Exception {
        fillFolders(false);
        LocalActivity local = open(5, 0);
        // The video tab has files, so its "none" text stays hidden.
        assertFalse(Host.visibleTexts(local).contains(app.getString(R.string.none_video)));
        local.findViewById(R.id.photo_btn).performClick();
        settle();
        assertTrue(Host.visibleTexts(local).contains(app.getString(R.string.none_photo)));
    }

    // Rule: videos whose names are too short for a date share a header without one.
    @Test
    public void videoNamedWithoutDateGetsAHeaderOfItsOwn() throws Exception {
        fillFolders(false);
        // "CLIP.MOV" has fewer than 14 leading digits and no thumbnail.
        video("CLIP.MOV", 640, 480, "9000", 0);
        open(7, 0);
        // The header with a null date comes before the dated ones.
        assertEquals(Arrays.asList(null, "CLIP.MOV", "2026/12/11", A + ".MOV", B + ".TS", "2026/12/10", C + ".MP4"), rows(LocalActivity.videoList));
    }

    // Rule: a video's thumbnail is the JPG of the same name (decoded at 1/8), and the JPGs are no rows.
    @Test
    public void thumbnailsPairByName() throws Exception {
        fillFolders(false);
        open(5, 0);
        // Row 1 is A, whose 160 wide thumbnail decodes to 20; row 4 is C, with 320 giving 40. B,
        // at row 2, has none.
        assertEquals(160 / 8, LocalActivity.videoList.get(1).bitmap.getWidth());
        assertEquals(320 / 8, LocalActivity.videoList.get(4).bitmap.getWidth());
    }

    // Rule: a row the list reuses further down shows its own thumbnail or the placeholder, and no earlier file's duration.
    @Test
    public void reusedRowsShowNothingOfAnEarlierFile() throws Exception {
        // Newest first: six videos and photos with thumbnails, then a damaged video the media reader refuses, which
        // ends the reading of details, and six older videos without thumbnail or details, photos that do not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: bytes that are no image decode to null
        // Thirteen hours on 2026/12/11, from 22:00 down to 10:00, under one header: 14 rows per
        // tab.
        for (int i = 0; i < 13; i++) {
            String t = String.format("20261211%02d0000", 22 - i);
            File v = new File(CCKitUnit.VIDEO_DIR, t + "_" + t + ".MOV"), p = new File(CCKitUnit.PHOTO_DIR, t + "_0001.JPG");
            if (i < 6) {
                video(v.getName(), 1920, 1080, "60000", 160);
                jpeg(p, 160, 120);
            } else {
                // 1000 zero bytes give no metadata and no image.
                Files.write(v.toPath(), new byte[1000]);
                Files.write(p.toPath(), new byte[1000]);
            }
            // The seventh video is refused, so only the first six get details, which is what
            // open(14, 14, 6) waits for.
            if (i == 6) ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.fromFile(v)), new IllegalArgumentException());
        }
        LocalActivity local = open(14, 14, 6);
        // The oldest photo never decodes.
        assertNull(LocalActivity.photoList.get(13).bitmap);
        for (int tab = 0; tab < 2; tab++) {
            if (tab == 1) local.findViewById(R.id.photo_btn).performClick();
            settle();
            List<MediaFile> files = tab == 0 ? LocalActivity.videoList : LocalActivity.photoList;
            RecyclerView rv = list(local, tab);
            // Scrolling to the end makes the list reuse rows that earlier showed newer files.
            rv.scrollBy(0, 100000);
            settle();
            for (int i = 0; i < rv.getChildCount(); i++) {
                RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
                MediaFile f = files.get(h.getAdapterPosition());
                if (f.flag == 5) continue;
                Bitmap shown = ((BitmapDrawable) ((ImageView) h.itemView.findViewById(R.id.img)).getDrawable()).getBitmap();
                // A row with a decoded thumbnail must show exactly that bitmap; one without may
                // show no other file's bitmap.
                if (f.bitmap != null) assertSame(f.bitmap, shown);
                else for (MediaFile other : files) assertFalse(f.name, other.bitmap != null && other.bitmap == shown);
                // The duration box is visible exactly when the file's duration is known.
                if (tab == 0) assertEquals(f.name, f.duration != null, h.itemView.findViewById(R.id.duration_layout).getVisibility() == View.VISIBLE);
            }
        }
    }

    // Edit, select all, deselect all; a tap on a row after select all offers select all again.
    @Test
    public void editSelectAllAndDeselectAll() throws Exception {
        fillFolders(true);
        LocalActivity local = open(5, 5);
        local.findViewById(R.id.edit_btn).performClick();
        assertEquals(View.VISIBLE, local.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(app.getString(R.string.select_all), text(local, R.id.select_btn));
        local.findViewById(R.id.select_btn).performClick();
        settle();
        assertEquals(app.getString(R.string.deselect_all), text(local, R.id.select_btn));
        // Select all marks file rows only, never headers.
        for (MediaFile f : LocalActivity.videoList) assertEquals(f.flag == 0, f.select);
        assertEquals(View.VISIBLE, list(local, 0).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_select).getVisibility());
        // In edit mode a tap deselects the row, so the button offers select all again.
        tap(local, 0, 1);
        assertEquals(app.getString(R.string.select_all), text(local, R.id.select_btn));
        // The first click selects all, the second deselects all.
        local.findViewById(R.id.select_btn).performClick();
        local.findViewById(R.id.select_btn).performClick();
        for (MediaFile f : LocalActivity.videoList) assertFalse(f.select);
        // A second click on edit leaves edit mode and hides the bottom bar.
        local.findViewById(R.id.edit_btn).performClick();
        assertEquals(View.GONE, local.findViewById(R.id.bottom_layout).getVisibility());
    }

    // Delete selected videos after confirming; files, rows and the emptied last date header go.
    @Test
    public void deleteSelectedVideos() throws Exception {
        fillFolders(false);
        LocalActivity local = open(5, 0);
        local.findViewById(R.id.edit_btn).performClick();
        // Rows 1 and 4 are A and C; C is the only file of 2026/12/10.
        tap(local, 0, 1);
        tap(local, 0, 4);
        local.findViewById(R.id.trash_btn).performClick();
        confirm();
        assertFalse(new File(CCKitUnit.VIDEO_DIR, A + ".MOV").exists());
        assertFalse(new File(CCKitUnit.VIDEO_DIR, C + ".MP4").exists());
        assertTrue(new File(CCKitUnit.VIDEO_DIR, B + ".TS").exists());
        assertEquals(Arrays.asList("2026/12/11", B + ".TS"), rows(LocalActivity.videoList));
        // The adapter count must match the list: one header and B.
        assertEquals(2, list(local, 0).getAdapter().getItemCount());
        // A delete ends edit mode.
        assertEquals(View.GONE, local.findViewById(R.id.bottom_layout).getVisibility());
    }

    // Rule: deleting the only file of a date that is followed by another date drops that header too.
    @Test
    public void deletingTheOnlyPhotoOfADateDropsItsHeader() throws Exception {
        fillFolders(true);
        LocalActivity local = open(5, 5);
        local.findViewById(R.id.photo_btn).performClick();
        settle();
        local.findViewById(R.id.edit_btn).performClick();
        // Row 1 is P1, the only photo of 2026/12/11.
        tap(local, 1, 1);
        local.findViewById(R.id.trash_btn).performClick();
        confirm();
        assertFalse(new File(CCKitUnit.PHOTO_DIR, P1).exists());
        assertEquals(Arrays.asList("2026/12/10", P2, P3), rows(LocalActivity.photoList));
    }

    // One file goes as ACTION_SEND, several as ACTION_SEND_MULTIPLE, as FileProvider content URIs via a chooser.
    @Test
    public void shareSelectedFilesThroughTheChooser() throws Exception {
        fillFolders(true);
        LocalActivity local = open(5, 5);
        local.findViewById(R.id.edit_btn).performClick();
        tap(local, 0, 1);
        local.findViewById(R.id.share_btn).performClick();
        Intent send = chosen(local);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY + "MOVIE/" + A + ".MOV", uri.toString());
        assertServes(uri, new File(CCKitUnit.VIDEO_DIR, A + ".MOV"));

        local.findViewById(R.id.photo_btn).performClick();
        settle();
        local.findViewById(R.id.edit_btn).performClick();
        // Select all picks all three photos; they are shared in list order, so P3 comes last.
        local.findViewById(R.id.select_btn).performClick();
        local.findViewById(R.id.share_btn).performClick();
        send = chosen(local);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals(AUTHORITY + "PHOTO/" + P3, uris.get(2).toString());
        assertServes(uris.get(2), new File(CCKitUnit.PHOTO_DIR, P3));
    }

    // A tapped video opens the player with its absolute path; a delete the player reports removes the row.
    @Test
    public void playAVideoAndRemoveItsRowWhenThePlayerDeletesIt() throws Exception {
        fillFolders(false);
        LocalActivity local = open(5, 0);
        // Row 1 is A.
        tap(local, 0, 1);
        assertEquals(SystemPlayerManager.class, PlayerFactory.getPlayManager());
        Intent play = shadowOf(local).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(CCKitUnit.VIDEO_DIR, A + ".MOV").getAbsolutePath(), play.getStringExtra("video_play"));
        assertEquals(1, play.getIntExtra("phone", 0));

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // The player offers delete only when it knows the row ("pos" among the extras).
        assertEquals(View.VISIBLE, player.findViewById(R.id.tv_delete).getVisibility());
        player.findViewById(R.id.tv_delete).performClick();
        confirm();
        assertFalse(new File(CCKitUnit.VIDEO_DIR, A + ".MOV").exists());
        // Hands the player's result to the album as the platform would on return.
        shadowOf(local).receiveResult(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        settle();
        assertEquals(Arrays.asList("2026/12/11", B + ".TS", "2026/12/10", C + ".MP4"), rows(LocalActivity.videoList));
        assertEquals(4, list(local, 0).getAdapter().getItemCount());
    }

    // The viewer pages through the photos from the tapped one, shows name, resolution and size, toggles its
    // bars on a tap, shares, and its delete removes the file and, back in the album, the row and its empty header.
    @Test
    public void viewPhotosThenShareAndDelete() throws Exception {
        fillFolders(true);
        LocalActivity local = open(5, 5);
        local.findViewById(R.id.photo_btn).performClick();
        settle();
        // Row 3 is P2; the pager holds only photos, so P2 is page 1 and P1 is page 0.
        tap(local, 1, 3);
        Intent view = shadowOf(local).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), view.getComponent().getClassName());
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, view).setup().get();
        settle();
        ViewPagerFixed pager = detail.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2026/12/10 09:30:00", text(detail, R.id.tv_name));
        assertEquals("160x120", text(detail, R.id.tv_resolution));
        assertEquals("1.25MB", text(detail, R.id.tv_size));
        pager.setCurrentItem(0);
        settle();
        assertEquals("2026/12/11 15:00:00", text(detail, R.id.tv_name));

        View photo = null;
        // Uses the last PhotoView among the pager's children.
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i) instanceof PhotoView) photo = pager.getChildAt(i);
        tapOn(photo);
        assertEquals(View.GONE, detail.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.bottom_bar).getVisibility());
        tapOn(photo);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bottom_bar).getVisibility());

        detail.findViewById(R.id.tv_share).performClick();
        Intent send = chosen(detail);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Page 0 is P1, so P1 is the one shared.
        assertEquals(AUTHORITY + "PHOTO/" + P1, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        detail.findViewById(R.id.tv_delete).performClick();
        confirm();
        // Delete finishes the viewer; the album learns of it from the result passed below.
        assertTrue(detail.isFinishing());
        assertFalse(new File(CCKitUnit.PHOTO_DIR, P1).exists());
        shadowOf(local).receiveResult(view, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        settle();
        assertEquals(Arrays.asList("2026/12/10", P2, P3), rows(LocalActivity.photoList));
        assertEquals(3, list(local, 1).getAdapter().getItemCount());
    }

    // Rule: the viewer decodes a photo larger than the screen scaled down, twice the screen both ways at half size.
    @Test
    public void viewerScalesDownAPhotoTwiceTheScreen() throws Exception {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // The only photo, twice the screen in both directions.
        jpeg(new File(CCKitUnit.PHOTO_DIR, P1), 2 * dm.widthPixels, 2 * dm.heightPixels);
        // No videos means no video rows at all; the photos give a header and P1.
        LocalActivity local = open(0, 2);
        local.findViewById(R.id.photo_btn).performClick();
        settle();
        tap(local, 1, 1);
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(local).getNextStartedActivity()).setup().get();
        settle();
        ViewPagerFixed pager = detail.findViewById(R.id.viewPager);
        PhotoView photo = null;
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i) instanceof PhotoView) photo = (PhotoView) pager.getChildAt(i);
        // At half size the decoded width equals the screen width.
        assertEquals(dm.widthPixels, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }
}
