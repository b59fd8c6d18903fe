/*
 * Lists the videos and photos stored on the device in two tabs and lets the user select, share or
 * delete them. onCreate recycles bitmaps left in the static lists and adds both fragments, with
 * the photo one hidden. It then starts one background thread that scans the video directory and
 * then the photo directory. Each scan builds a private list and posts it to the UI thread, where
 * updateListData inserts date headers before the shared static list is refilled and its fragment
 * refreshed. After the video list arrives, a second thread fills in size, duration and resolution
 * row by row. The mode, isEdit and mSelectAll fields decide what the select, share and trash
 * buttons act on, and share and delete end edit mode by simulating a tap on the edit button.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKitUnit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressDialog;
import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.util.ImageAndVideoShare;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A single click handler serves every button and branches on the view id, so any new button
 * registered in onCreate also needs a case in onClick.
 */
public class LocalActivity extends AppCompatActivity implements View.OnClickListener {

    private Button video_btn, photo_btn;

    private Button select_btn;

    private Button edit_btn;

    /**
     * Decides which list and fragment the select, share and delete actions use. Only the tab
     * buttons change it, and they are disabled while edit mode is on.
     */
    private int mode = 0;   // 0 is video mode, 1 is photo mode

    /**
     * Both lists are static and public, so they outlive a single activity instance. In the code
     * shown they are only cleared and refilled, never reassigned, so the list objects handed to
     * the fragment constructors stay the same objects.
     */
    public static final ArrayList<MediaFile> videoList = new ArrayList<MediaFile>();
    public static ArrayList<MediaFile> photoList = new ArrayList<MediaFile>();
    private RelativeLayout bottom_layout;
    private LinearLayout layoutCheck;
    /**
     * True while edit mode is on. shareFiles and deleteFiles do nothing while it is false.
     */
    public boolean isEdit = false;
    /**
     * Records whether the select button currently offers deselect-all. onClick toggles it and
     * checkSelectedStatus recomputes it.
     */
    private boolean mSelectAll = false;

    private ImageButton share_btn ;
    private ImageButton trash_btn ;
    private ImageButton back_btn ;

    private Fragment videoFragment,photoFragment;
    private FragmentManager manager;
    /**
     * Shown in onCreate and dismissed when the video scan result reaches the UI thread. The photo
     * scan does not touch it.
     */
    private CustomProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_local);

        CCLog.i("LocalActivity onCreate");

        video_btn = (Button)findViewById(R.id.video_btn);
        video_btn.setOnClickListener(this);
        photo_btn = (Button)findViewById(R.id.photo_btn);
        photo_btn.setOnClickListener(this);
        select_btn = (Button) findViewById(R.id.select_btn);
        select_btn.setOnClickListener(this);
        edit_btn = (Button) findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(this);
        back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        bottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);

        layoutCheck = (LinearLayout)findViewById(R.id.layout_check);

        share_btn = (ImageButton) findViewById(R.id.share_btn);
        share_btn.setOnClickListener(this);
        trash_btn = (ImageButton) findViewById(R.id.trash_btn);
        trash_btn.setOnClickListener(this);


        // Entries from an earlier instance may still sit in the static lists. Their bitmaps are
        // recycled before the lists are cleared, and null entries are skipped.
        Bitmap bitmap;
        for(MediaFile file : videoList){
            bitmap = file != null ? file.bitmap : null;
            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
        videoList.clear();
        for(MediaFile file : photoList){
            bitmap = file != null ? file.bitmap : null;
            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
        photoList.clear();

        //默认显示视频的内容
        videoFragment = new LocalVideoFragment(videoList);
        photoFragment = new LocalPhotoFragment(photoList);
        manager = getFragmentManager();
        manager.beginTransaction().
                add(R.id.container, videoFragment).
                add(R.id.container, photoFragment).hide(photoFragment).commit();

        // The loading dialog is opened before the scan thread starts. That thread reads videos
        // first and then photos, and each scan posts its own result to the UI thread.
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLocalVideos();
                readLocalPhotos();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.photo_btn:
                // Only a change of tab restyles the buttons and swaps the visible fragment, so
                // tapping the tab that is already active does nothing.
                if (mode == 0){
                    mode = 1;
                    video_btn.setBackgroundResource(R.drawable.cc_bg_video_normal);
                    video_btn.setTextColor(getResources().getColor(R.color.color_txt_white));
                    photo_btn.setBackgroundResource(R.drawable.cc_bg_photo_pressed);
                    photo_btn.setTextColor(getResources().getColor(R.color.color_txt_black));
                    manager.beginTransaction().show(photoFragment).hide(videoFragment).commit();
                }
                break;
            case R.id.video_btn:
                if (mode == 1){
                    mode = 0;
                    video_btn.setBackgroundResource(R.drawable.cc_bg_video_pressed);
                    video_btn.setTextColor(getResources().getColor(R.color.color_txt_black));
                    photo_btn.setBackgroundResource(R.drawable.cc_bg_photo_normal);
                    photo_btn.setTextColor(getResources().getColor(R.color.color_txt_white));
                    manager.beginTransaction().hide(photoFragment).show(videoFragment).commit();
                }
                break;
            case R.id.edit_btn:
                // Each tap flips edit mode. Entering it offers select-all only when the current
                // tab's list holds any entry. Leaving it clears the selection and restores the tab
                // colours for the current mode.
                isEdit = !isEdit;
                if (isEdit == true){
                    layoutCheck.setBackgroundResource(R.drawable.cc_bg_layout_segment_unable);
                    edit_btn.setText(getString(R.string.cancel));
                    back_btn.setVisibility(View.GONE);

                    if (mode == 0){
                        photo_btn.setTextColor(Color.parseColor("#66FFFFFF"));
                        video_btn.setTextColor(Color.parseColor("#77000000"));
                        if(videoList.size()>0){
                            select_btn.setText(getString(R.string.select_all));
                            select_btn.setVisibility(View.VISIBLE);
                        }
                    }else if (mode == 1){
                        video_btn.setTextColor(Color.parseColor("#66FFFFFF"));
                        photo_btn.setTextColor(Color.parseColor("#77000000"));
                        if(photoList.size()>0) {
                            select_btn.setText(getString(R.string.select_all));
                            select_btn.setVisibility(View.VISIBLE);
                        }
                    }
                    bottom_layout.setVisibility(View.VISIBLE);
                    // The tabs are locked so mode cannot change while a selection is pending in
                    // one list.
                    video_btn.setEnabled(false);
                    photo_btn.setEnabled(false);
                } else {
                    layoutCheck.setBackgroundResource(R.drawable.cc_bg_layout_segment);
                    edit_btn.setText(getString(R.string.edit));
                    select_btn.setVisibility(View.GONE);
                    back_btn.setVisibility(View.VISIBLE);

                    bottom_layout.setVisibility(View.GONE);
                    video_btn.setEnabled(true);
                    photo_btn.setEnabled(true);
                    // Leaving edit mode unselects every file in the current tab, so the next edit
                    // session starts with nothing selected.
                    updateView(false);
                    mSelectAll = false;
                    if (mode == 0){
                        video_btn.setTextColor(getResources().getColor(R.color.color_txt_black));
                        photo_btn.setTextColor(getResources().getColor(R.color.color_txt_white));
                    }else if (mode == 1){
                        video_btn.setTextColor(getResources().getColor(R.color.color_txt_white));
                        photo_btn.setTextColor(getResources().getColor(R.color.color_txt_black));
                    }
                }
                break;
            case R.id.select_btn:
                // Toggles between selecting and unselecting every file in the current tab, and the
                // button label always shows the opposite action.
                mSelectAll = !mSelectAll;
                if (mSelectAll == true){
                    select_btn.setText(getString(R.string.deselect_all));
                    updateView(true);
                }else {
                    select_btn.setText(getString(R.string.select_all));
                    updateView(false);
                }
                break;
            case R.id.share_btn:
                shareFiles();
                break;
            case R.id.trash_btn:
                deleteFiles();
                break;
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sets select only on entries whose flag matches the tab (0 for videos, 1 for photos), so date
     * headers with flag 5 are never selected. It then redraws that fragment. The parameter shadows
     * the field of the same name and leaves the field unchanged.
     */
    private void updateView(boolean mSelectAll){
        if (mode == 0){
            for (MediaFile file : videoList){
                if (file.flag == 0){
                    file.select = mSelectAll;
                }
            }
            ((LocalVideoFragment)videoFragment).refreshView();
        }else {
            for (MediaFile file : photoList){
                if (file.flag == 1){
                    file.select = mSelectAll;
                }
            }
            ((LocalPhotoFragment)photoFragment).refreshView();
        }
    }

    /**
     * Hides the edit button only when both lists are empty. This method never makes the button
     * visible again.
     */
    public void hideEditButton() {
        if (videoList.size() == 0 && photoList.size() == 0){
            edit_btn.setVisibility(View.INVISIBLE);
            return;
        }
    }

    /**
     * Derives mSelectAll from the current selection instead of toggling it, so the button label
     * matches whatever is selected in the current tab.
     */
    public void checkSelectedStatus() {
        // The flag is true when at least one real entry in the current tab is still
        // unselected. Headers are ignored.
        boolean hasUnselected = false; //Indicates if there is a video not selected.
        if (mode == 0){
            for (MediaFile file : videoList){
                if (file.flag == 0 && !file.select){
                    hasUnselected = true;
                    break;
                }
            }
        }else {
            for (MediaFile file : photoList){
                if (file.flag == 1 && !file.select){
                    hasUnselected = true;
                    break;
                }
            }
        }

        // For example, if every file in the tab is selected, hasUnselected stays false and the
        // button offers deselect-all. A tab holding only headers ends up the same way.
        if (hasUnselected){
            mSelectAll = false;
            select_btn.setText(getString(R.string.select_all));
        }else{
            mSelectAll = true;
            select_btn.setText(getString(R.string.deselect_all));
        }
    }

    /**
     * Runs on the background thread. Only names containing .MOV, .MP4 or .TS in upper case are
     * kept, matched with contains rather than a suffix check. An exception partway through stops
     * the scan but keeps the entries already collected.
     */
    private void readLocalVideos() {
        final ArrayList<MediaFile> localVideoList = new ArrayList<MediaFile>();
        try {
            File file = new File(CCKitUnit.VIDEO_DIR);
            String fileName;
            String[] nameArr = file.list();
            MediaFile mediaFile;
            StringBuilder builder = new StringBuilder();
            if (nameArr != null) {
                String thumbPath;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                // A sample size of 8 decodes the thumbnail at one eighth of its width and height,
                // which is one sixty-fourth of its pixels.
                options.inSampleSize = 8;
                for (int i = 0; i < nameArr.length; i++) {
                    fileName = nameArr[i];
                    if (fileName.contains(".MOV") || fileName.contains(".MP4") || fileName.contains(".TS")) {
                        mediaFile = new MediaFile();
                        mediaFile.name = fileName;
                        mediaFile.path = file.getAbsolutePath() + File.separator + fileName;
                        mediaFile.flag = 0;
                        CCLog.i("readLocalVideos name:" + mediaFile.name);

                        // The first fourteen characters are read as a timestamp. Characters 0-3,
                        // 4-5 and 6-7 become the date "AAAA/BB/CC", and 8-9, 10-11 and 12-13
                        // become the time "DD:EE:FF". Shorter names get neither, so updateListData
                        // groups them under a header with a null date.
                        if (fileName.length() >= 14) {
                            builder.delete(0, builder.length());
                            builder.append(fileName.substring(0, 4));
                            builder.append("/");
                            builder.append(fileName.substring(4, 6));
                            builder.append("/");
                            builder.append(fileName.substring(6, 8));
                            mediaFile.date = builder.toString();
                            mediaFile.time = fileName.substring(8, 10) + ":" + fileName.substring(10, 12) + ":" + fileName.substring(12, 14);
                        } else {
                            CCLog.e("************get video date length error************");
                        }

                        // The thumbnail is expected to be a JPG with the same path as the video
                        // and only the extension changed.
                        if(fileName.contains(".MOV")){
                            thumbPath = mediaFile.path.replace(".MOV", ".JPG");
                        }else if(mediaFile.name.contains(".MP4")){
                            thumbPath = mediaFile.path.replace(".MP4", ".JPG");
                        }else if(mediaFile.name.contains(".TS")){
                            thumbPath = mediaFile.path.replace(".TS", ".JPG");
                        }else{
                            thumbPath = null;
                        }
                        // If thumbPath is null or the JPG is missing, decodeFile yields null and
                        // the entry has no thumbnail.
                        mediaFile.bitmap = BitmapFactory.decodeFile(thumbPath, options);

                        localVideoList.add(mediaFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sorts by name in descending order. When names start with the timestamp this puts the
        // newest first and keeps each date's files together, which updateListData needs so that
        // each date gets a single header.
        Collections.sort(localVideoList, new Comparator<MediaFile>() {
            @Override
            public int compare(MediaFile o1, MediaFile o2) {
                return o2.name.compareTo(o1.name);
            }
        });

        // The shared list is swapped on the UI thread because the fragment reads it there. The
        // metadata thread starts only after videoList holds the final list, since it walks
        // videoList by index.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoList.clear();
                videoList.addAll(updateListData(localVideoList));
                ((LocalVideoFragment)videoFragment).refreshView();
                progressDialog.dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getThumbnailDurationOfVideo();
                        } catch (Exception e) {
                            e.printStackTrace();
                            CCLog.e("视频已损坏");
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Runs on its own thread over the shared videoList and skips header entries. For each existing
     * file it fills in size, duration and resolution, then posts a refresh of just that row by its
     * index.
     */
    private void getThumbnailDurationOfVideo() throws java.io.IOException {
        MediaFile file;
        String durationStr;
        File f;

        DecimalFormat fnum = new DecimalFormat("0.00");
        CCLog.i("readLocalVideo size:" + videoList.size());
        for (int i = 0; i < videoList.size(); i++) {
            file = videoList.get(i);
            CCLog.i("readLocalVideo flag:" + file.flag);
            if (file.flag == 0) {
                f = new File(file.path);
                if (f.exists()) {
                    // Bytes are converted to megabytes. For example, 5242880 bytes / 1024 / 1024 =
                    // 5.0, which is formatted as "5.00 MB".
                    file.size = f.length() * 1.0f / 1024 / 1024;
                    file.sizeFormat = fnum.format(file.size) + " MB";
                    final Uri uri = Uri.fromFile(f);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // A corrupt file makes setDataSource throw: that file gets no metadata, the
                    // later ones still do.
                    try {
                        retriever.setDataSource(this, uri);
                    } catch (RuntimeException e) {
                        CCLog.e("视频已损坏");
                        retriever.release();
                        continue;
                    }
                    // The duration comes back as a millisecond string, which formatTime turns into
                    // minutes and seconds.
                    durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    CCLog.i("getDuration:" + durationStr);
                    String resolution = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "x" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    file.duration = formatTime(durationStr);
                    file.resolution = resolution;
                    retriever.release();
                    final int index = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LocalVideoFragment)videoFragment).refreshView(index);
                        }
                    });
                }
            }
        }
    }

    /**
     * Unlike the video scan, there is no extension filter: every name in the photo directory
     * becomes an entry with flag 1. The names are sorted in descending order before entries are
     * built, and sorting the list from Arrays.asList reorders the underlying array in place.
     */
    private void readLocalPhotos() {
        final ArrayList<MediaFile> localPhotoList = new ArrayList<MediaFile>();
        File file = new File(CCKitUnit.PHOTO_DIR);
        String fileName;
        String[] nameArr = file.list();
        MediaFile mediaFile;
        StringBuilder builder = new StringBuilder();

        if (nameArr != null) {
            List<String> list = Arrays.asList(nameArr);
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o2.compareTo(o1);
                }
            });
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 8;
            for (String nm : list) {
                fileName = nm;
                mediaFile = new MediaFile();
                mediaFile.name = fileName;
                mediaFile.path = file.getAbsolutePath() + File.separator + fileName;
                mediaFile.flag = 1;

                // The time needs a name of at least 23 characters, while the date below needs only
                // 9. So a short name can get a date but no time.
                if (fileName.length() >= 23) {
                    mediaFile.time = fileName.substring(8, 10) + ":" + fileName.substring(10, 12) + ":" + fileName.substring(12, 14);
                    CCLog.i("file.time ==" + mediaFile.time);
                } else {
                    CCLog.e("本地图片时间获取错误！！！");
                }

                File f = new File(mediaFile.path);
                // Date and thumbnail are set only when the file exists.
                if (f.exists()) {
                    mediaFile.bitmap = BitmapFactory.decodeFile(mediaFile.path, options);
                    // A length of at least 9 covers the eight leading characters that are cut into
                    // the "AAAA/BB/CC" date.
                    if (fileName.length() >= 9) {
                        builder.delete(0, builder.length());
                        builder.append(fileName.substring(0, 4));
                        builder.append("/");
                        builder.append(fileName.substring(4, 6));
                        builder.append("/");
                        builder.append(fileName.substring(6, 8));
                        mediaFile.date = builder.toString();
                    } else {
                        CCLog.e("************get photo date length error************");
                    }
                }

                localPhotoList.add(mediaFile);
            }
        }

        // This post comes from the same thread after the video post, so the UI thread runs it
        // second. By then videoList is already filled, and hideEditButton sees both lists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoList.clear();
                photoList.addAll(updateListData(localPhotoList));
                ((LocalPhotoFragment)photoFragment).refreshView();
                hideEditButton();
            }
        });
    }

    /**
     * Converts a millisecond string to "mm:ss", and minutes are not capped at 60. For example,
     * "125500" gives 125 s and "02:05", while 3725 s gives "62:05". A null or non-numeric input
     * returns an empty string.
     */
    private String formatTime(String duration) {
        try {
            Long secs = Long.valueOf(duration);
            secs /= 1000;
            return String.format("%1$02d:%2$02d", secs / 60, secs % 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns a new list and leaves the input untouched. Header entries carry only a date and flag
     * 5. An empty input gives an empty list.
     */
    public ArrayList<MediaFile> updateListData(ArrayList<MediaFile> list) {
        ArrayList<MediaFile> newList = new ArrayList<MediaFile>();
        MediaFile dateFile = null;
        MediaFile file;
        CCLog.i("local original len:" + list.size());
        for (int i = 0; i < list.size(); i++) {
            file = list.get(i);
            // A header (flag 5) is inserted whenever the date changes from the previous entry. The
            // input is already sorted newest first, so each date gets one header. For example,
            // dates A,A,B give the list hA,A,A,hB,B. Files whose date was never set share one
            // header with a null date.
            if (dateFile == null || !TextUtils.equals(dateFile.date, file.date)) {
                dateFile = new MediaFile();
                dateFile.date = file.date;
                dateFile.flag = 5;
                CCLog.i("Local add date:" + dateFile.date);
                newList.add(dateFile);
            }
            newList.add(file);
        }
        CCLog.i("local new len:" + newList.size());
        return newList;
    }

    /**
     * 删除文件
     */
    public void deleteFiles(){
        // Acts only in edit mode and only on the current tab. With nothing selected it shows an
        // informational dialog. Otherwise it asks for confirmation, and the deletion runs only in
        // rightClick.
        if(isEdit){
            if(mode==0){
                boolean hasSelect = false;
                for(MediaFile file : videoList){
                    if(file.select){
                        hasSelect = true;
                        break;
                    }
                }
                if(!hasSelect){
                    new CustomAlertDialog(LocalActivity.this,getString(R.string.want_del_video)).show();
                    return;
                }
                CustomAlertDialog dialog = new CustomAlertDialog(LocalActivity.this, null, getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
                dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                    @Override
                    public void rightClick(DialogInterface dialog) {
                        // Each selected entry is removed from the list and from the fragment, its
                        // bitmap is recycled and its file is deleted by name from the video
                        // directory. i then steps back so the entry that shifted into its place is
                        // examined next.
                        for(int i=0;i<videoList.size();i++){
                            MediaFile file = videoList.get(i);
                            if(file.select){
                                videoList.remove(i);
                                ((LocalVideoFragment)videoFragment).refreshViewWithDelete(i);
                                Bitmap bitmap = file.bitmap;
                                if(bitmap != null && !bitmap.isRecycled()){
                                    bitmap.recycle();
                                    file.bitmap = null;

                                    CCLog.i("bitmap recycle");
                                }
                                File delete_file = new File(CCKitUnit.VIDEO_DIR, file.name);
                                delete_file.delete();

                                //delete group
                                i--;
                                // Drops a date header that no longer has files under it, either
                                // because it is now the last entry or because another header
                                // follows it. Trace for hA,A1,hB,B1 with A1 selected: removing A1
                                // gives hA,hB,B1 and i=0; two headers are adjacent, so hA goes, i
                                // becomes -1, and the loop resumes at 0. For hA,A1 alone, the
                                // header is last and is removed.
                                if(videoList.size() - 1 == i && videoList.get(i).flag == 5){
                                    videoList.remove(i);
                                    ((LocalVideoFragment)videoFragment).refreshViewWithDelete(i);
                                }else{
                                    if(videoList.get(i).flag == 5 && videoList.get(i+1).flag == 5){
                                        videoList.remove(i);
                                        ((LocalVideoFragment)videoFragment).refreshViewWithDelete(i);
                                        i--;
                                    }
                                }
                            }
                        }
                        // The simulated tap flips isEdit back off, which resets the buttons and
                        // unselects what remains. hideEditButton then hides the edit button if
                        // both lists are now empty.
                        edit_btn.performClick();
                        hideEditButton();
                    }

                    @Override
                    public void leftClick(DialogInterface dialog) {
                        return;
                    }
                });
                dialog.show();
            }else if (mode==1){
                boolean hasSelect = false;
                for(MediaFile file : photoList){
                    if(file.select){
                        hasSelect = true;
                        break;
                    }
                }
                if(!hasSelect){
                    new CustomAlertDialog(LocalActivity.this,getString(R.string.want_del_photo)).show();
                    return;
                }
                CustomAlertDialog dialog = new CustomAlertDialog(LocalActivity.this, null, getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
                dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                    @Override
                    public void rightClick(DialogInterface dialog) {
                        // Uses the same step-back walk as the video list, so that each entry
                        // shifted down by a removal is still examined.
                        for(int i=0;i<photoList.size();i++){
                            MediaFile file = photoList.get(i);
                            if(file.select){
                                photoList.remove(i);
                                ((LocalPhotoFragment)photoFragment).refreshViewWithDelete(i);
                                Bitmap bitmap = file.bitmap;
                                if(bitmap != null && !bitmap.isRecycled()){
                                    bitmap.recycle();
                                    file.bitmap = null;
                                    CCLog.i("bitmap recycle");
                                }
                                File delete_file = new File(CCKitUnit.PHOTO_DIR, file.name);
                                delete_file.delete();

                                //delete group
                                i--;
                                // Uses the same empty-header cleanup as the video list: a header
                                // is removed when it ends the list or is directly followed by
                                // another header.
                                if(photoList.size() - 1 == i && photoList.get(i).flag == 5){
                                    photoList.remove(i);
                                    ((LocalPhotoFragment)photoFragment).refreshViewWithDelete(i);
                                }else{
                                    if(photoList.get(i).flag == 5 && photoList.get(i+1).flag == 5){
                                        photoList.remove(i);
                                        ((LocalPhotoFragment)photoFragment).refreshViewWithDelete(i);
                                        i--;
                                    }
                                }
                            }
                        }
                        edit_btn.performClick();
                        hideEditButton();
                    }

                    @Override
                    public void leftClick(DialogInterface dialog) {
                        return;
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * 分享文件
     */
    public void shareFiles(){
        // Acts only in edit mode. Only selected entries whose file still exists are passed on to
        // be shared.
        if(isEdit){
            if(mode==0){
                boolean hasSelect = false;
                for(MediaFile file : videoList){
                    if(file.select){
                        hasSelect = true;
                        break;
                    }
                }
                if(!hasSelect){
                    new CustomAlertDialog(LocalActivity.this,getString(R.string.want_share_video)).show();
                    return;
                }
                ArrayList<String> files = new ArrayList<String>();
                for(int i=0;i<videoList.size();i++){
                    MediaFile file = videoList.get(i);
                    if(file.select){
                        File f = new File(file.path);
                        if(f.exists()) {
                            files.add(file.path);
                        }
                    }
                }
                // Several videos go through shareVideos and a single one through shareVideo. If
                // none of the selected files exist, nothing is shared, but edit mode still ends
                // below.
                if(files.size()>1) {
                    ImageAndVideoShare.shareVideos(LocalActivity.this, "video", "share", "video share", files, "video/*");
                }else if(files.size()==1){
                    ImageAndVideoShare.shareVideo(LocalActivity.this, "video", "share", "video share", files.get(0), "video/*");
                }

                edit_btn.performClick();
                hideEditButton();
            }else if (mode==1){
                boolean hasSelect = false;
                for(MediaFile file : photoList){
                    if(file.select){
                        hasSelect = true;
                        break;
                    }
                }
                if(!hasSelect){
                    new CustomAlertDialog(LocalActivity.this,getString(R.string.want_share_photo)).show();
                    return;
                }
                ArrayList<String> files = new ArrayList<String>();
                for(int i=0;i<photoList.size();i++){
                    MediaFile file = photoList.get(i);
                    if(file.select){
                        File f = new File(file.path);
                        if(f.exists()) {
                            files.add(file.path);
                        }
                    }
                }
                // Photos always go through shareImages with the whole path list, even when it
                // holds one path or none.
                ImageAndVideoShare.shareImages(LocalActivity.this,"image","share","photo share",files,"image/*");
                // Whether or not anything was shared, edit mode ends and the edit button's
                // visibility is rechecked.
                edit_btn.performClick();
                hideEditButton();
            }
        }
    }

}
