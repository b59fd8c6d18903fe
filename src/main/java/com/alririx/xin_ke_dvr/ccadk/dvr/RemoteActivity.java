/*
 * Shows the video and photo files on a connected recorder, fetched as XML over HTTP, in two
 * fragments that were given this activity's videoList and photoList. Requests go out through
 * SendRequest or CCKit with onResponseListener, whose onSucceed dispatches on the request's what
 * code, parses the reply, regroups files under date header rows with updateListData and refreshes
 * the matching fragment. Edit mode enables multi-select download, run on a DownloadThread that
 * reports to DownloadHandler, and delete, sent one file per 500 ms from a Timer. Leaving sends a
 * mode-switch request and finishes only after the live-view request that follows it succeeds.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.cckit.CCKitUnit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressbarDialog;
import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.model.ParseResult;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.CCkit.util.LocalUtil;
import com.alririx.xin_ke_dvr.CCkit.util.XmlPullParseUtil;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.util.DownloadThread;
import com.alririx.xin_ke_dvr.ccadk.util.SendRequest;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.common.wheelview.WheelTextAdapter;
import com.alririx.xin_ke_dvr.common.wheelview.WheelView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 远程文件回放控制活动界面
 */
public class RemoteActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int REQUEST_CODE_PLAYBACK = 0;
    //跳转播放图片界面
    public static final int REQUEST_CODE_DISPLAY = 1;
    public static final int RESULT_CODE_VIDEO_DELETE = 2;

    //定义的请求变量
    private final int REQUEST_CODE_LIVEVIEW = 10;
    /**
     * Request codes passed as the what value of a request. onSucceed tells the live-view reply
     * (10), the paged video reply (11) and the paged photo reply (12) apart from the device
     * command numbers that are also used as what values.
     */
    private final int REQUEST_CODE_VIDEO = 11;
    private final int REQUEST_CODE_PHOTO = 12;
    //当前显示的视频/照片列表
    private final ArrayList<MediaFile> videoList = new ArrayList<MediaFile>();
    /**
     * Both shown lists were passed to the fragments' constructors in onCreate and are always
     * cleared and refilled in place, never reassigned. They mix date header rows (flag 5) with
     * file rows (flag 0 for videos, 1 for photos).
     */
    private final ArrayList<MediaFile> photoList = new ArrayList<MediaFile>();
    //设备上的全部视频/照片列表
    public ArrayList<MediaFile> allVideoList = new ArrayList<MediaFile>();
    /**
     * Filled from the paged list replies and then reversed. loadMoreVideoList and
     * loadMorePhotoList slice further pages out of them by index, so their order decides which
     * rows a page adds.
     */
    public ArrayList<MediaFile> allPhotoList = new ArrayList<MediaFile>();
    private WheelView wheelView;
    //选项卡按键,取消按钮,确定键
    private Button video_btn, photo_btn, select_btn, edit_btn, cancel_btn, ok_btn;
    /**
     * Non-null only while a delete batch runs; the last timer tick and onDestroy both cancel it
     * and set it back to null.
     */
    private Timer deleteTimer;
    private ImageButton back_btn, download_btn, search_btn, trash_btn;
    /**
     * Index into deleteArr of the next file to send. Each timer tick advances it until it reaches
     * deleteArr.size() - 1, and the tick that sends that last entry ends the batch.
     */
    private int allCount;
    private LinearLayout search_layout;
    private LinearLayout layoutCheck;
    /**
     * Retry counter for onSucceed: once it reaches 2, a non-zero status is no longer retried and
     * falls through to the normal handling. onResume and a status 0 reply to 3035 reset it to 0.
     */
    private int connectCount = 0;
    private RelativeLayout bottom_layout;
    /**
     * Always cast to RemoteVideoFragment and RemotePhotoFragment when refreshed; both are created
     * once in onCreate and only shown or hidden afterwards.
     */
    private Fragment videoFragment, photoFragment;
    /**
     * One shared loading dialog. Several reply paths dismiss it, and each dismissal first checks
     * isFinishing and isShowing.
     */
    private CustomProgressDialog progressDialog;
    /**
     * True while edit mode is on. downloadFiles and deleteFiles act only then, and DownloadHandler
     * clicks edit_btn to leave edit mode when a transfer ends.
     */
    public boolean isEdit = false;
    public boolean mSelectAll = false;
    public boolean isDeleting = false;
    public boolean hasDeleted = false;
    public boolean hasLoadAfterDelete = false;
    /**
     * Set once a full or time-filtered list (reply 3015 or 8013) has arrived. After that a tab
     * switch no longer refetches, and refreshes go through refreshViewWithSize instead of
     * refreshView.
     */
    private boolean hasSearchAll = false;
    /**
     * Makes canLoadMoreWhenUpPull show its hint only once.
     */
    private boolean isFirstTimeLoad = true;
    /**
     * Cleared when updateListData meets a row with flag -1, by getRemoteList and by the time
     * search. When false, the delete completion also redraws the fragment with
     * refreshViewWithSize.
     */
    public boolean hasMoreVideos = true;
    public boolean hasMorePhotos = true;
    /**
     * True means no further photo page can be pulled in. It is set when photoNum is 1 or less,
     * after a 3015/8013 reply, and when loadMorePhotoList runs past the last page.
     */
    public boolean isLoadingMore = false;
    public  boolean isVideoLoadingMore = false;
    private FragmentManager manager;
    private KProgressHUD kProgressHUD;
    private PowerManager.WakeLock m_wklk;
    /**
     * Replaced in onCreate by the fw_version intent extra, keeping 225 when the extra is missing.
     * It picks the first list request, and only the value 224 refetches a list on a tab switch.
     */
    private int fw_code = 225;
    /**
     * 下载进度对话框
     */
    private CustomProgressbarDialog progressbarDialog;
    /**
     * Message what values handled by DownloadHandler. downloadFile and downloadFileList post
     * HANDLE_CODE_UPDATE themselves, and the progress dialog's cancel button posts
     * HANDLE_CODE_CANCEL.
     */
    public final static int HANDLE_CODE_UPDATE = 0;
    public final static int HANDLE_CODE_COMPLETED = 1;
    public final static int HANDLE_CODE_COMPLETED_SINGLE = 2;
    public final static int HANDLE_CODE_CANCEL = 3;
    public final static int HANDLE_CODE_FAILED = 4;
    public final static int HANDLE_CODE_LACK_SPACE = 5;
    //页数
    private int video_page_index = 1;
    private int photo_page_index = 1;
    //待删除列表与删除前的全部列表
    private List<MediaFile> deleteArr, nowAllArr;
    private DownloadThread mDownloadThread;
    /**
     * Created on the main thread in onCreate, so its messages are handled there. It holds this
     * activity only through a weak reference and is passed to each DownloadThread.
     */
    private DownloadHandler mHandler;
    /**
     * Page sizes read from preferences in onCreate (photo default 20, video default 10). The paged
     * replies cap their first slice at them, and loadMore multiplies page indexes by them.
     */
    private int photo_count;
    private int video_count;
    //视频总页数
    private int renewNum = 1;
    //照片总页数
    private int photoNum = 1;
    //字符串当前日期
    private String todayFormat = null;
    //调用步骤：1.实现OnResponseListener接口;2.创建接口实例;3.实现接口方法
    private OnResponseListener<String> onResponseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
            CCLog.i("onStart what:" + what);
        }

        // Every string reply arrives here, keyed by the what value given when the request was
        // queued. The status from XmlPullParseUtil.parse decides retries first; only then does the
        // branch for that what value run.
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}",
                    responseCode, response.getNetworkMillis());
            String result = response.get();
            CCLog.i("Remote onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);
            // status stays null when the reply cannot be parsed or has no status. A null status
            // never enters the retry block, and in the mode-switch and live-view branches it
            // counts as failure.
            ParseResult pResult = XmlPullParseUtil.parse(result);
            String status = null;
            if (pResult != null && pResult.status != null) {
                status = pResult.status;
            }
            CCLog.d("status:" + status + "; connectCount:" + connectCount);
            // The retry block runs only for a non-zero status while connectCount is below 2.
            // Example: a 3016 reply with -22 raises connectCount to 1 and resends; a second -22
            // raises it to 2; a third such reply skips this block and falls through.
            if (status != null && !status.equals("0") && connectCount < 2) {
                // Statuses "-22" and "-256", and any failure of the mode switch (what == 1),
                // count as a retry attempt. Any other non-zero status falls through to the
                // handling below.
                if (status.equals("-22") || status.equals("-256") || what == 1) {
                    //添加第一次获取后，进行判断
                    connectCount++;
                    // The 3016 retry queues 3035, records status mode 1 on the device object,
                    // queues 3001 with parameter 2 and then 3016 again. It returns with the
                    // processing dialog showing, so a later 3016 reply has to dismiss it.
                    if (what == 3016) {
                        progressDialog.setMessage(getString(R.string.processing));
                        //处理局域网并置为录屏模式再获取信息
                        progressDialog.show();
                        SendRequest.sendRequest(3035, 3035, onResponseListener);
                        CCKit.getInstance().getDevice().setStatusMode(1);
                        SendRequest.sendRequestWithPar(3001, 3001, 2, onResponseListener);

                        SendRequest.sendRequest(3016, 3016, onResponseListener);

                        return;
                    }
                }
                //切换模式请求(what=1)
                if (what == 1) {
                    // A failed mode switch (what 1) is sent again while connectCount is below 2.
                    // After two attempts, or with a null status, it reaches the switch_mode_fail
                    // alert below instead.
                    changeModeToMovie();
                    return;
                }
            }
            // A successful 3035 reply clears the retry count, so later failures get two retries
            // again.
            if (what == 3035 && status != null && status.equals("0")) {
                connectCount = 0;
            }
            // Any 3016 reply that gets past the retry block closes the loading dialog, including
            // the one the retry path left open.
            if (what == 3016) {
                if (!isFinishing() && progressDialog != null) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
            }
            // Mode switch accepted: the device object is set to status mode 1 and the live-view
            // request follows under REQUEST_CODE_LIVEVIEW. The activity finishes only when that
            // reply succeeds.
            if (what == 1) {
                if (status != null && status.equals("0")) {
                    CCKit.getInstance().getDevice().setStatusMode(1);
                    SendRequest.sendRequestWithPar(REQUEST_CODE_LIVEVIEW, 2001, 1, onResponseListener);
                } else {
                    CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this, getString(R.string.switch_mode_fail));
                    alert.show();
                }
            } else if (what == REQUEST_CODE_LIVEVIEW) {
                if (status != null && status.equals("0")) {
                    // The 500 ms wait runs on a new thread so the UI thread is not blocked. The
                    // dismiss and finish are posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            if (progressDialog != null) {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        }
                                        finish();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Live view refused: the dialog closes and an alert is shown, and the activity
                    // stays open on the list.
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                    CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this, getString(R.string.switch_mode_fail));
                    alert.show();
                }
            } else if (what == REQUEST_CODE_VIDEO) {
                // A -256 reply to the paged video request falls back to command 8013 with a range
                // string of "0-" and the current time in seconds. For example, currentTimeMillis
                // 5000123 gives "0-5000". That reply is handled by the 3015/8013 branch.
                if (status != null && status.equals("-256")) {
                    String str = "0-" + System.currentTimeMillis() / 1000;
                    Request mRequest = CCKit.getInstance().createRequest("http://192.168.1.254/?");
                    mRequest.add("custom", "1")
                            .add("cmd", 8013)
                            .add("str", str);
                    CCKit.getInstance().addRequest(8013, mRequest,
                            onResponseListener);
                    return;
                }
                // The list is rebuilt only while the activity is not finishing; the paging flag
                // below is updated either way.
                if (!isFinishing()) {
                    ParseResult parseResult = XmlPullParseUtil.parseFiles(result);
                    if (parseResult != null && parseResult.getVideoList() != null) {
                        ArrayList<MediaFile> oldList = new ArrayList<MediaFile>();
                        oldList.addAll(videoList);
                        allVideoList.clear();
                        allVideoList.addAll(parseResult.getVideoList());
                        int fileCount = allVideoList.size();
                        int pageSize = PreferenceUtil.getInt("video_number", 10);
                        // fileCount / pageSize is integer division, done before the float conversion, so
                        // Math.ceil never rounds up. For example, 25 files at 10 per page gives 2,
                        // not 3.
                        float pages = fileCount / pageSize;
                        renewNum = (int)Math.ceil(pages);
                        // Every file is shown below, so loadMoreVideoList has no page left to add.
                        video_page_index = renewNum + 1;
                        if (allVideoList.size() < video_count) {
                            oldList.addAll(parseResult.getVideoList());
                        } else {
                            oldList.addAll(parseResult.getVideoList().subList(0, video_count));
                        }
                        //视频列表倒序，下移
                        Collections.reverse(allVideoList);

                        // updateListData inserts the date headers and fills in path and flag on
                        // each file row. videoList is emptied and refreshed before the grouped
                        // rows go in, then refreshViewWithSize redraws it with the new count.
                        ArrayList<MediaFile> tempList = updateListData(0, allVideoList);
                        videoList.clear();
                        ((RemoteVideoFragment) videoFragment).refreshView();
                        videoList.addAll(tempList);
                        ((RemoteVideoFragment) videoFragment).refreshViewWithSize();

                        getVideoThumbnail();
                    }
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                    // hideEditButton shows or hides edit_btn from the two list sizes and refreshes
                    // the fragment for the current tab.
                    hideEditButton();
                }
                if(renewNum > 1 ){
                    //false，如果是false，则可以刷新
                    isVideoLoadingMore = false;
                }else {
                    //true，不可以刷新，即上拉刷新不了
                    isVideoLoadingMore = true;
                }

            } else if (what == REQUEST_CODE_PHOTO) {
                // Same flow as the video branch, but with the photo_number preference (default 20)
                // as page size, and with no -256 fallback request.
                if (!isFinishing()) {
                    ParseResult parseResult = XmlPullParseUtil.parseFiles(result);
                    if (parseResult != null && parseResult.getPhotoList() != null) {
                        ArrayList<MediaFile> oldList = new ArrayList<MediaFile>();
                        oldList.addAll(photoList);
                        allPhotoList.clear();
                        allPhotoList.addAll(parseResult.getPhotoList());

                        int fileCount = allPhotoList.size();
                        int pageSize = PreferenceUtil.getInt("photo_number", 20);
                        //分页照片总数
                        float pages = fileCount / pageSize;
                        int allPageNum = (int)Math.ceil(pages);
                        photoNum = allPageNum;
                        // Every photo is shown below, so loadMorePhotoList has no page left to add.
                        photo_page_index = photoNum + 1;
                        if (allPhotoList.size() < photo_count) {
                            oldList.addAll(parseResult.getPhotoList());
                        } else {
                            oldList.addAll(parseResult.getPhotoList().subList(0, photo_count));
                        }
                        //照片列表倒序，下移
                        Collections.reverse(allPhotoList);

                        ArrayList<MediaFile> tempList = updateListData(1, allPhotoList);
                        photoList.clear();
                        ((RemotePhotoFragment) photoFragment).refreshView();
                        photoList.addAll(tempList);
                        ((RemotePhotoFragment) photoFragment).refreshViewWithSize();

                        getPhotoThumbnail();
                    }
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                    hideEditButton();
                }
                if(photoNum > 1){
                    isLoadingMore = false;
                }else {
                    isLoadingMore = true;
                }

            } else if (what == 3015 || what == 8013) {
                // A -256 reply to the full or filtered list sends 3035 and returns. The shown
                // lists are left as they were, because no branch rebuilds them from the 3035
                // reply.
                if (status != null && status.equals("-256")) {
                    SendRequest.sendRequest(3035, 3035,
                            onResponseListener);
                    return;
                }
                hasSearchAll = true;

                if (!isFinishing()) {
                    ParseResult parseResult = XmlPullParseUtil.parseFiles(result);
                    ArrayList<MediaFile> tempList = new ArrayList<MediaFile>();
                    if (parseResult != null && parseResult.getVideoList() != null) {
                        // Sorted in place by name, descending. updateListData starts a new header
                        // whenever the date differs from the previous file's, so a date that this
                        // order splits apart would get two headers.
                        Collections.sort(parseResult.getVideoList(), new Comparator<MediaFile>() {
                            @Override
                            public int compare(MediaFile m1, MediaFile m2) {
                                return m2.name.compareTo(m1.name);
                            }
                        });
                        tempList = updateListData(0, parseResult.getVideoList());
                    }
                    // Unlike the paged branches, this replaces the whole shown list at once. It
                    // does not change allVideoList, allPhotoList or the page indexes.
                    videoList.clear();
                    videoList.addAll(tempList);
                    ((RemoteVideoFragment) videoFragment).refreshViewWithSize();
                    getVideoThumbnail();

                    if (parseResult != null && parseResult.getPhotoList() != null) {
                        Collections.sort(parseResult.getPhotoList(), new Comparator<MediaFile>() {
                            @Override
                            public int compare(MediaFile m1, MediaFile m2) {
                                return m2.name.compareTo(m1.name);
                            }
                        });
                        tempList = updateListData(1, parseResult.getPhotoList());
                    } else {
                        // tempList still holds the video rows here; videoList already copied them
                        // with addAll. Clearing it leaves photoList empty when no photos came
                        // back.
                        tempList.clear();
                    }
                    photoList.clear();
                    photoList.addAll(tempList);
                    ((RemotePhotoFragment) photoFragment).refreshViewWithSize();

                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                    getPhotoThumbnail();

                    hideEditButton();
                }
                // Blocks photo paging after a full or filtered list; the video paging flag keeps
                // its old value.
                isLoadingMore = true;

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
            Throwable exception = response.getException();
            CCLog.e("Error:" + exception.getMessage());
            CCLog.e("onResponseListener Error:" + exception.getMessage());
            if (what == 3016 || what == 3035) {
                if (exception.getMessage().contains("Failed") || exception.getMessage().contains("failed") || exception.getMessage().contains("not available")) {
                    CCLog.e("onResponseListener Error dialogToWiFiSetting");
                } else {
                    SendRequest.sendRequest(3016, 3016,
                            onResponseListener);
                }
            }
        }

        @Override
        public void onFinish(int what) {
            CCLog.i("onFinish what:" + what);
        }
    };
    /**
     * Bitmap replies use the row position in photoList as their what value. The bounds check drops
     * a reply whose position lies past the current end of the list.
     */
    private OnResponseListener<Bitmap> onBitmapResponseListener = new OnResponseListener<Bitmap>() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int what, Response<Bitmap> response) {
            CCLog.i("onBitmapResponseListener position:" + what + ", took time:" + response.getNetworkMillis()
                    + ",  cache:" + response.isFromCache());
            if (what < photoList.size()) {
                photoList.get(what).bitmap = response.get();
                ((RemotePhotoFragment) photoFragment).refreshView(what);
            }
        }

        @Override
        public void onFailed(int what, Response<Bitmap> response) {
            CCLog.e("====================onBitmapResponseListener====================\n" + "error requestCode:" + what);
        }

        @Override
        public void onFinish(int what) {
        }
    };
    /**
     * Same as the photo bitmap listener, but keyed by position in videoList and refreshing the
     * video fragment row.
     */
    private OnResponseListener<Bitmap> onVideoBitmapResponseListener = new OnResponseListener<Bitmap>() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int what, Response<Bitmap> response) {
            CCLog.i("onVideoBitmapResponseListener position:" + what +
                    "videoList.size()" + videoList.size() + ", took time:" + response.getNetworkMillis()
                    + ",  cache:" + response.isFromCache());
            if (what < videoList.size()) {
                videoList.get(what).bitmap = response.get();
                ((RemoteVideoFragment) videoFragment).refreshView(what);
            }
        }

        @Override
        public void onFailed(int what, Response<Bitmap> response) {
            CCLog.e("====================onBitmapResponseListener====================\n" + "error requestCode:" + what);
        }

        @Override
        public void onFinish(int what) {
        }
    };
    /**
     * 时间筛选滚轮当前选中项
     */
    private int currentIndex = 0;
    /*当前模式(视频/照片)选择:0是从视频模式,1是从照片*/
    private int mode = 0;

    /**
     * 初始化界面并请求远程文件列表
     *
     * @param savedInstanceState 存储
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_remote);
        CCLog.i("RemoteActivity onCreate");
        // Page sizes come from the video_number and photo_number preferences. The paged replies
        // and loadMore slice pages with them, although getRemoteVideoList and getRemotePhotoList
        // always ask for 10 and 20.
        video_count = PreferenceUtil.getInt("video_number", 10);
        photo_count = PreferenceUtil.getInt("photo_number", 20);

        bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
        // The bottom bar holding select, download and delete stays hidden until edit mode turns it
        // on.
        bottom_layout.setVisibility(View.GONE);

        video_btn = (Button) findViewById(R.id.video_btn);
        video_btn.setOnClickListener(this);
        photo_btn = (Button) findViewById(R.id.photo_btn);
        photo_btn.setOnClickListener(this);

        /** 全选按键 */
        select_btn = (Button) findViewById(R.id.select_btn);
        select_btn.setOnClickListener(this);

        /** 编辑按钮 */
        edit_btn = (Button) findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(this);

        /** 返回按钮 */
        back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        layoutCheck = (LinearLayout) findViewById(R.id.layout_check);

        /** 搜索按钮 */
        search_btn = (ImageButton) findViewById(R.id.search_btn);
        search_btn.setOnClickListener(this);

        /** 下载按钮 */
        download_btn = (ImageButton) findViewById(R.id.download_btn);
        download_btn.setOnClickListener(this);

        /**  删除按钮 */
        trash_btn = (ImageButton) findViewById(R.id.trash_btn);
        trash_btn.setOnClickListener(this);

        search_layout = (LinearLayout) findViewById(R.id.search_layout);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(this);
        ok_btn = (Button) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(this);

        wheelView = (WheelView) findViewById(R.id.wheelView);
        String[] arrys = getResources().getStringArray(R.array.array_time_search);
        wheelView.setViewAdapter(new WheelTextAdapter(this, arrys));
        // Both fragments are built over the shared lists and added once, with the photo fragment
        // hidden. Switching tabs only shows and hides them, so neither is recreated.
        videoFragment = new RemoteVideoFragment(videoList);
        photoFragment = new RemotePhotoFragment(photoList);
        manager = getFragmentManager();
        manager.beginTransaction().add(R.id.container, videoFragment).add(R.id.container, photoFragment)
                .hide(photoFragment).commit();

        mHandler = new DownloadHandler(this);

        // The loading dialog stays up until a list reply or a failure dismisses it.
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // A header is marked as today only when the device's date string equals this yyyy/MM/dd
        // text exactly; updateListData compares the two with equals.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        todayFormat = sdf.format(new Date());
        CCLog.i("todayFormat:" + todayFormat);

        // 224 fetches only the paged video list; its photos are fetched on the first switch to the
        // photo tab. 217 sends 8013 through sendRequestWithStr. Values above 224, including the
        // default 225, fetch both paged lists. Any other value below 224 builds the 8013 request
        // directly with CCKit.
        fw_code = getIntent().getIntExtra("fw_version", 225);
        if (fw_code == 224) {
            getRemoteVideoList();
        } else if (fw_code == 217) {
            SendRequest.sendRequestWithStr(8013, 8013,
                    "0-" + System.currentTimeMillis() / 1000, onResponseListener);
        } else if (fw_code > 224) {
            getRemoteVideoList();
            getRemotePhotoList();
        } else {
            String str = "0-" + System.currentTimeMillis() / 1000;
            Request mRequest = CCKit.getInstance().createRequest("http://192.168.1.254/?");
            mRequest.add("custom", "1")
                    .add("cmd", 8013)
                    .add("str", str);
            CCKit.getInstance().addRequest(8013, mRequest, onResponseListener);
        }

        /** 保持屏幕常亮 */
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout and released in onDestroy, so the lock lasts for the whole
        // life of this screen.
        m_wklk = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cn");
        m_wklk.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground resets the retry budget and sends 3016. Its reply only
        // closes the dialog, unless it carries a status that the retry block handles.
        connectCount = 0;
        SendRequest.sendRequest(3016, 3016, onResponseListener);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back starts the mode switch, and the activity closes only when the live-view reply
            // arrives. Returning without calling super skips the default back handling in
            // onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                backToLiveView();
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_btn:
                // The tab switch acts only when the tab actually changes. With fw_code 224 and no
                // full list loaded yet, the video list is fetched again: the shown list is cleared
                // now and refilled by the REQUEST_CODE_VIDEO reply.
                if (mode == 1) {
                    mode = 0;
                    video_btn.setBackgroundResource(R.drawable.cc_bg_video_pressed);
                    video_btn.setTextColor(getResources().getColor(R.color.color_txt_black));
                    photo_btn.setBackgroundResource(R.drawable.cc_bg_photo_normal);
                    photo_btn.setTextColor(getResources().getColor(R.color.color_txt_white));

                    manager.beginTransaction().hide(photoFragment).show(videoFragment).commit();
                    if (!hasSearchAll && fw_code == 224) {
                        progressDialog.show();
                        hasMoreVideos = true;
                        getRemoteVideoList();
                        videoList.clear();
                        ((RemoteVideoFragment) videoFragment).refreshView();
                    }
                }
                break;
            case R.id.photo_btn:
                // Same refetch rule as the video tab. For fw_code 224 this is also the first time
                // photos are requested, because onCreate asked only for videos.
                if (mode == 0) {
                    mode = 1;
                    video_btn.setBackgroundResource(R.drawable.cc_bg_video_normal);
                    video_btn.setTextColor(getResources().getColor(R.color.color_txt_white));
                    photo_btn.setBackgroundResource(R.drawable.cc_bg_photo_pressed);
                    photo_btn.setTextColor(getResources().getColor(R.color.color_txt_black));

                    manager.beginTransaction().show(photoFragment).hide(videoFragment).commit();
                    if (!hasSearchAll && fw_code == 224) {
                        progressDialog.show();
                        hasMorePhotos = true;
                        getRemotePhotoList();
                        photoList.clear();
                        ((RemotePhotoFragment) photoFragment).refreshView();
                    }
                }
                break;
            case R.id.select_btn:
                // Toggles select-all for the current tab only. checkSelectedStatus can later set
                // mSelectAll again from the rows themselves.
                mSelectAll = !mSelectAll;
                if (mSelectAll) {
                    select_btn.setText(getString(R.string.deselect_all));
                    updateView(true);
                } else {
                    select_btn.setText(getString(R.string.select_all));
                    updateView(false);
                }
                break;
            case R.id.edit_btn:
                isEdit = !isEdit;
                // Entering edit mode greys the segment, hides back and search, shows download and
                // delete, and disables both tab buttons, so mode stays fixed while rows are
                // selected. The select button appears only if the current list has any row.
                if (isEdit) {
                    bottom_layout.setVisibility(View.VISIBLE);
                    layoutCheck.setBackgroundResource(R.drawable.cc_bg_layout_segment_unable);
                    edit_btn.setText(getString(R.string.cancel));
                    back_btn.setVisibility(View.GONE);
                    if (mode == 0) {
                        // ARGB colours with partial alpha dim both tab labels while the tabs are
                        // disabled.
                        photo_btn.setTextColor(Color.parseColor("#66FFFFFF"));
                        video_btn.setTextColor(Color.parseColor("#77000000"));
                        if (videoList.size() > 0) {
                            select_btn.setText(getString(R.string.select_all));
                            select_btn.setVisibility(View.VISIBLE);
                        } else {
                            if (select_btn.isShown()) select_btn.setVisibility(View.GONE);
                        }
                    } else if (mode == 1) {
                        photo_btn.setTextColor(Color.parseColor("#77000000"));
                        video_btn.setTextColor(Color.parseColor("#66FFFFFF"));
                        if (photoList.size() > 0) {
                            select_btn.setText(getString(R.string.select_all));
                            select_btn.setVisibility(View.VISIBLE);
                        } else {
                            if (select_btn.isShown()) select_btn.setVisibility(View.GONE);
                        }
                    }
                    search_btn.setVisibility(View.GONE);
                    download_btn.setVisibility(View.VISIBLE);
                    trash_btn.setVisibility(View.VISIBLE);

                    video_btn.setEnabled(false);
                    photo_btn.setEnabled(false);
                } else {
                    bottom_layout.setVisibility(View.GONE);
                    layoutCheck.setBackgroundResource(R.drawable.cc_bg_layout_segment);
                    edit_btn.setText(getString(R.string.edit));
                    select_btn.setVisibility(View.GONE);
                    back_btn.setVisibility(View.VISIBLE);
                    search_btn.setVisibility(View.VISIBLE);
                    download_btn.setVisibility(View.GONE);
                    trash_btn.setVisibility(View.GONE);

                    video_btn.setEnabled(true);
                    photo_btn.setEnabled(true);

                    // Leaving edit mode clears every selection on the current tab before
                    // mSelectAll is reset, so the button text and the rows agree the next time
                    // edit mode opens.
                    updateView(false);
                    mSelectAll = false;

                    if (mode == 0) {
                        photo_btn.setTextColor(getResources().getColor(R.color.color_txt_white));
                        video_btn.setTextColor(getResources().getColor(R.color.color_txt_black));
                    } else if (mode == 1) {
                        photo_btn.setTextColor(getResources().getColor(R.color.color_txt_black));
                        video_btn.setTextColor(getResources().getColor(R.color.color_txt_white));
                    }
                }
                break;
            case R.id.search_btn:
                search_layout.setVisibility(View.VISIBLE);
                // The wheel reopens at the last confirmed range, not at the one left showing after
                // a cancel.
                wheelView.setCurrentItem(currentIndex);
                break;
            case R.id.cancel_btn:
                search_layout.setVisibility(View.GONE);
                break;
            // Confirming a range clears both hasMore flags and sends a filtered 8013 request. The
            // reply lands in the 3015/8013 branch and replaces both shown lists.
            case R.id.ok_btn:
                search_layout.setVisibility(View.GONE);
                CCLog.i("item:" + wheelView.getCurrentItem());
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.show();
                hasMoreVideos = false;
                hasMorePhotos = false;
                currentIndex = wheelView.getCurrentItem();
                searchRemoteByTime(currentIndex);

                break;
            case R.id.download_btn:
                downloadFiles();
                break;
            case R.id.trash_btn:
                deleteFiles();
                break;
            case R.id.back_btn:
                backToLiveView();
                break;
            default:
                break;
        }
    }

    /**
     * 设置当前列表中所有文件(日期项除外)的选中状态并刷新
     *
     * @param select 是否选中
     */
    private void updateView(boolean select) {
        // Date header rows (flag 5) are skipped, so only file rows change. The refresh call
        // depends on hasSearchAll, matching the one the list reply branches use.
        if (mode == 0) {
            for (MediaFile mediaFile : videoList) {
                //5为日期分组项
                if (mediaFile.flag != 5) {
                    mediaFile.select = select;
                }
            }
            if (hasSearchAll) {
                ((RemoteVideoFragment) videoFragment).refreshViewWithSize();
            } else {
                ((RemoteVideoFragment) videoFragment).refreshView();
            }
        } else {
            for (MediaFile mediaFile : photoList) {
                if (mediaFile.flag != 5) {
                    mediaFile.select = select;
                }
            }
            if (hasSearchAll) {
                ((RemotePhotoFragment) photoFragment).refreshViewWithSize();
            } else {
                ((RemotePhotoFragment) photoFragment).refreshView();
            }
        }
    }

    /**
     * 列表为空时隐藏编辑按钮
     */
    public void hideEditButton() {
        // Date header rows count here too, so a list left holding only headers after a delete
        // still keeps the edit button visible.
        if (videoList.size() == 0 && photoList.size() == 0) {
            edit_btn.setVisibility(View.INVISIBLE);
        } else {
            edit_btn.setVisibility(View.VISIBLE);
        }
        // Only the fragment of the current tab is refreshed.
        if (mode == 0) {
            if (hasSearchAll) {
                ((RemoteVideoFragment) videoFragment).refreshViewWithSize();
            } else {
                ((RemoteVideoFragment) videoFragment).refreshView();
            }
        } else {
            if (hasSearchAll) {
                ((RemotePhotoFragment) photoFragment).refreshViewWithSize();
            } else {
                ((RemotePhotoFragment) photoFragment).refreshView();
            }
        }
    }

    /**
     * 检查是否全部选中，更新全选按钮
     */
    public void checkSelectedStatus() {
        // Only rows with flag 0 on the video tab or flag 1 on the photo tab are checked, so
        // headers are ignored. A list with no file rows counts as fully selected and switches the
        // button to deselect_all.
        boolean hasUnSelect = false;
        if (mode == 0) {
            for (MediaFile mediaFile : videoList) {
                if (mediaFile.flag == 0) {
                    if (!mediaFile.select) {
                        hasUnSelect = true;
                        break;
                    }
                }
            }
        } else {
            for (MediaFile mediaFile : photoList) {
                if (mediaFile.flag == 1) {
                    if (!mediaFile.select) {
                        hasUnSelect = true;
                        break;
                    }
                }
            }
        }

        if (hasUnSelect) {
            mSelectAll = false;
            select_btn.setText(getString(R.string.select_all));
        } else {
            mSelectAll = true;
            select_btn.setText(getString(R.string.deselect_all));
        }
    }

    private void canLoadMoreWhenUpPull() {
        // The pull-to-load hint is shown only on the first call for this activity instance.
        if (isFirstTimeLoad) {
            isFirstTimeLoad = false;
            Toast.makeText(this, getString(R.string.load_more_pull), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the photo viewer returns RESULT_OK, the photo at pos is removed on the device
        // (command 4003 with its fPath) and from photoList at once, without waiting for the reply.
        if (requestCode == REQUEST_CODE_DISPLAY && resultCode == RESULT_OK) {
            int position = data.getIntExtra("pos", 0);
            MediaFile mediaFile = photoList.get(position);
            isDeleting = true;
            SendRequest.remoteFileControl(4003, mediaFile.fPath, 4003, onResponseListener);
            photoList.remove(position);
            ((RemotePhotoFragment) photoFragment).refreshViewWithDelete(position);
            //删除后若日期项下已无文件，一并移除该日期项
            if (photoList.size() - 1 == position - 1 && photoList.get(position - 1).flag == 5) {
                photoList.remove(position - 1);

                ((RemotePhotoFragment) photoFragment).refreshViewWithDelete(position - 1);
            } else if (photoList.get(position - 1).flag == 5 &&
                    photoList.get(position).flag == 5) {
                photoList.remove(position - 1);
                ((RemotePhotoFragment) photoFragment).refreshViewWithDelete(position - 1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the downloads and the delete timer here keeps background work from touching
        // this activity's views once it is gone.
        dismissProgressBar();

        // Stopping the downloads and cancelling the delete timer here keep background work from
        // touching the views after destroy.
        CCKit.getInstance().stopDownload();
        if (mDownloadThread != null) mDownloadThread.stopThread();
        // Paired with the acquire in onCreate.
        m_wklk.release();

        if (deleteTimer != null) {
            deleteTimer.cancel();
            deleteTimer = null;
        }
    }

    /**
     * 关闭下载进度对话框
     */
    private void dismissProgressBar() {
        // Clears the field only when the dialog was showing; a dialog that exists but is hidden
        // keeps its reference until the next dismissProgressBar call.
        if (progressbarDialog != null && progressbarDialog.isShowing()) {
            progressbarDialog.dismiss();
            progressbarDialog = null;
        }
    }

    /**
     * 整理文件列表，按日期插入分组项
     *
     * @param flag      0为视频,1为照片
     * @param oldlist   待更新列表
     * @return videoList 返回列表
     */
    public ArrayList<MediaFile> updateListData(int flag, ArrayList<MediaFile> oldlist) {
        // One pass over oldlist, whose rows of a single date must sit next to each other: a header
        // row (flag 5) is added whenever the date differs from the previous file's. Headers
        // already in the input are dropped and rebuilt, so loadMore can pass its own grouped list
        // back in. Rows with flag -1 are skipped and clear the matching hasMore flag.
        ArrayList<MediaFile> videoList = new ArrayList<MediaFile>();
        MediaFile dateMedia = null;
        CCLog.i("remote original len:" + oldlist.size());
        if (flag == 0) {
            for (int i = 0; i < oldlist.size(); i++) {    //分页获取到的xml文件对应的视频列表
                MediaFile mediaFile = oldlist.get(i);
                if (mediaFile.flag == -1) {
                    hasMoreVideos = false;
                    continue;
                } else if (mediaFile.flag == 5) {
                    continue;
                }
                if (dateMedia == null) {
                    dateMedia = new MediaFile();
                    dateMedia.date = mediaFile.date; //时间格式
                    // Only the first header can be today's: the list is newest first.
                    if (mediaFile.date.equals(todayFormat)) {
                        dateMedia.isToday = true;
                    }
                    dateMedia.flag = 5;
                    CCLog.i("1 Remote Video: add date:" + dateMedia.date);
                    videoList.add(dateMedia);
                } else {
                    if (!dateMedia.date.equals(mediaFile.date)) {
                        dateMedia = new MediaFile();
                        dateMedia.date = mediaFile.date;
                        dateMedia.flag = 5;
                        CCLog.i("2 Remote Video: add date:" + dateMedia.date);
                        videoList.add(dateMedia);
                    }
                }
                CCLog.i("Remote Video fPath:" + mediaFile.fPath);
                // attr "1" marks a video locked. The delete split never sends locked rows, and the
                // video delete needs at least one unlocked selected row.
                if (mediaFile.attr.equals("1")) {
                    mediaFile.lock = true;
                }
                // The device path uses an A: drive prefix and backslashes. The prefix becomes the
                // device base URL and the backslashes become slashes, so A:\X\Y.MP4 turns into the
                // base URL followed by /X/Y.MP4.
                mediaFile.path = mediaFile.fPath.replace("A:", "http://192.168.1.254").replace("\\", "/");
                // flag 0 marks a video file row; checkSelectedStatus counts only these on the
                // video tab.
                mediaFile.flag = 0;
                // Drops the last three characters of a time longer than 7, e.g. 12:34:56 becomes
                // 12:34. An already trimmed five-character value is left alone.
                if (mediaFile.time.length() > 7) {
                    mediaFile.time = mediaFile.time.substring(0, mediaFile.time.length() - 3);
                }
                videoList.add(mediaFile);
            }
        } else if (flag == 1) {
            for (int i = 0; i < oldlist.size(); i++) {
                MediaFile mediaFile = oldlist.get(i);
                if (mediaFile.flag == -1) {
                    hasMorePhotos = false;
                    continue;
                } else if (mediaFile.flag == 5) {
                    continue;
                }
                if (dateMedia == null) {
                    dateMedia = new MediaFile();
                    dateMedia.date = mediaFile.date;
                    if (mediaFile.date.equals(todayFormat)) {
                        dateMedia.isToday = true;
                    }
                    dateMedia.flag = 5;
                    CCLog.i("1 Remote Photo: add date:" + dateMedia.date);
                    videoList.add(dateMedia);
                } else {
                    if (!dateMedia.date.equals(mediaFile.date)) {
                        dateMedia = new MediaFile();
                        dateMedia.date = mediaFile.date;
                        dateMedia.flag = 5;
                        CCLog.i("2 Remote Photo: add date:" + dateMedia.date);
                        videoList.add(dateMedia);
                    }
                }
                // Photo rows get the same path rewrite, but no lock flag and no time trimming.
                mediaFile.path = mediaFile.fPath.replace("A:", "http://192.168.1.254").replace("\\", "/");
                mediaFile.flag = 1;
                videoList.add(mediaFile);
            }
        }
        CCLog.i("remote new len:" + videoList.size());
        return videoList;
    }

    /**
     * 清除列表中数据
     *
     * @param arr 待清除列表
     */
    private void clearList(ArrayList<MediaFile> arr) {
        arr.clear();
    }

    private void readVideoCacheXML() {
        // Rebuilds videoList from a local videolist.xml file through updateListData. The fragment
        // is not refreshed here.
        String filePath = LocalUtil.createFile(this, "videolist.xml");
        ParseResult parseResult = XmlPullParseUtil.parseFiles(new File(filePath));
        ArrayList<MediaFile> vList = updateListData(0, parseResult.getVideoList());
        clearList(videoList);
        videoList.addAll(vList);
    }

    /**
     * 获取视频列表
     */
    public void getRemoteVideoList() {
        // Asks for videos from time 0 to now with a fixed count of 10; the reply is handled under
        // REQUEST_CODE_VIDEO.
        SendRequest.getVideos(0L, System.currentTimeMillis(), 10, REQUEST_CODE_VIDEO, onResponseListener);
    }

    /**
     * 获取图片列表
     */
    public void getRemotePhotoList() {
        // Same request for photos with a fixed count of 20; the reply is handled under
        // REQUEST_CODE_PHOTO.
        SendRequest.getVideos(0L, System.currentTimeMillis(), 20, REQUEST_CODE_PHOTO, onResponseListener);
    }

    /**
     * 列表界面返回
     */
    private void backToLiveView() {
        // cancelBySign runs before the mode-switch request is queued.
        CCKit.getInstance().cancelBySign();
        changeModeToMovie();
    }

    /**
     * 列表界面返回-切换模式
     */
    public void changeModeToMovie() {
        // Sends 3001 with parameter 1 under what 1. onSucceed retries it while connectCount is
        // below 2, and on success moves on to the live-view request.
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.switch_mode));
            progressDialog.show();
        }
        SendRequest.sendRequestWithPar(1, 3001, 1, onResponseListener);
    }

    /**
     * 获取设备全部文件列表
     */
    public void getRemoteList() {
        // Both hasMore flags are cleared first, because the 3015 reply replaces both shown lists
        // wholesale.
        hasMorePhotos = false;
        hasMoreVideos = false;
        SendRequest.getRemoteList(3015, onResponseListener);
    }

    /**
     * 按滚轮选择的时间范围查询
     */
    public void searchRemoteByTime(int start) {
        Calendar beginT = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        Calendar endT = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        // Wheel index 0 goes back two years, 1 two hours, 2 ninety minutes, 3 sixty, 4 thirty and
        // 5 ten minutes. Any other index gives an empty range from now to now.
        if (start == 0) {
            beginT.add(Calendar.YEAR, -2);
        } else if (start == 1) {
            beginT.add(Calendar.HOUR, -2);
        } else if (start == 2) {
            beginT.add(Calendar.MINUTE, -90);
        } else if (start == 3) {
            beginT.add(Calendar.MINUTE, -60);
        } else if (start == 4) {
            beginT.add(Calendar.MINUTE, -30);
        } else if (start == 5) {
            beginT.add(Calendar.MINUTE, -10);
        }

        // Both ends are sent as epoch seconds joined by a dash. Example: a ten-minute window
        // ending at 6000 s is sent as 5400-6000. The GMT zone does not change getTimeInMillis.
        SendRequest.getRemoteFilesByTime(8013, beginT.getTimeInMillis() / 1000 + "-" + endT.getTimeInMillis() / 1000,
                8013, onResponseListener);
    }

    /**
     * 下载文件
     */
    public void downloadFiles() {
        boolean hasSelect = false;

        // Works only in edit mode. Selected files already in the local video directory (matched by
        // fullName) are left out. No selection shows want_download_video, and a selection that is
        // all present shows file_exist.
        if (isEdit && mode == 0) {
            ArrayList<MediaFile> arr = new ArrayList<MediaFile>();
            for (MediaFile mediaFile : videoList) {
                if (mediaFile.select) {
                    File file = new File(CCKitUnit.VIDEO_DIR, mediaFile.fullName);
                    if (!file.exists()) {
                        arr.add(mediaFile);
                    }
                    hasSelect = true;
                }
            }
            if (!hasSelect) {
                CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this,
                        getString(R.string.want_download_video));
                alert.show();
                return;
            }
            if (arr.size() < 1) {
                CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this,
                        getString(R.string.file_exist));
                alert.show();
                return;
            }
            CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this, null, getString(R.string.download_video_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            alert.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {

                @Override
                public void rightClick(DialogInterface dialog) {
                    // The callback captures arr, so the download uses the list worked out when the
                    // dialog was shown.
                    downloadFileList(arr);
                }

                @Override
                public void leftClick(DialogInterface dialog) {
                }
            });
            alert.show();
        } else if (isEdit && mode == 1) {
            ArrayList<MediaFile> arr = new ArrayList<MediaFile>();
            for (MediaFile mediaFile : photoList) {
                if (mediaFile.select) {
                    // Photos are matched against the local photo directory by name rather than
                    // fullName.
                    File file = new File(CCKitUnit.PHOTO_DIR, mediaFile.name);
                    if (!file.exists()) {
                        arr.add(mediaFile);
                    }
                    hasSelect = true;
                }
            }
            if (!hasSelect) {
                CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this,
                        getString(R.string.want_download_photo));
                alert.show();
                return;
            }
            if (arr.size() < 1) {
                CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this,
                        getString(R.string.file_exist));
                alert.show();
                return;
            }
            CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this, null, getString(R.string.download_photo_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            alert.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {

                @Override
                public void rightClick(DialogInterface dialog) {
                    downloadFileList(arr);
                }

                @Override
                public void leftClick(DialogInterface dialog) {
                }
            });
            alert.show();
        }
    }

    private void showProgress(String mes) {
        // Builds a new non-cancellable HUD on each call. deleteFiles dismisses it from the final
        // timer tick.
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(mes)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * 远程文件删除
     */
    public void deleteFiles() {
        // The video branch needs at least one selected unlocked row. On confirm, the shown list is
        // split at once: selected unlocked rows go to deleteArr and every other row stays in
        // videoList.
        if (isEdit && mode == 0) {
            boolean hasSelect = false;
            for (MediaFile mediaFile : videoList) {
                if (!mediaFile.lock && mediaFile.select) {
                    hasSelect = true;
                    break;
                }
            }
            if (!hasSelect) {
                CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this, getString(R.string.select_no_lock));
                alert.show();
                return;
            }

            CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this, null, getString(R.string.del_video_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            alert.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {

                @Override
                public void rightClick(DialogInterface dialog) {
                    showProgress(getString(R.string.deleteNow));

                    deleteArr = new ArrayList<MediaFile>();
                    nowAllArr = new ArrayList<MediaFile>();
                    for (int index = 0; index < videoList.size(); index++) {
                        nowAllArr.add(videoList.get(index));
                    }
                    // videoList is emptied and refilled in place, since this same object was
                    // passed to the fragment in onCreate.
                    videoList.clear();
                    for (int i = 0; i < nowAllArr.size(); i++) {
                        MediaFile videoFile = nowAllArr.get(i);
                        if (!videoFile.lock && videoFile.select) {
                            deleteArr.add(videoFile);
                        } else {
                            videoList.add(videoFile);
                        }

                    }
                    allCount = 0;
                    // The first tick runs at once and the next ones every 500 ms, each on the UI
                    // thread through runOnUiThread. Example: three files are sent at 0, 500 and
                    // 1000 ms, and the tick that sends the third ends the batch.
                    deleteTimer = new Timer();
                    //每500毫秒删除一个文件
                    deleteTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new TimerTask() {
                                @Override
                                public void run() {
                                    SendRequest.remoteFileControl(4003,
                                            deleteArr.get(allCount).fPath, 4003, onResponseListener);
                                    if (allCount < deleteArr.size() - 1) {
                                        allCount = allCount + 1;
                                    } else {
                                        if (deleteTimer != null) {
                                            deleteTimer.cancel();
                                            deleteTimer = null;
                                        }
                                        // The extra redraw with the new size runs only when no
                                        // more video pages are expected; hideEditButton below
                                        // refreshes in every case.
                                        if (!hasMoreVideos) {
                                            ((RemoteVideoFragment) videoFragment).refreshViewWithSize();
                                        }

                                        hasDeleted = true;
                                        isDeleting = true;
                                        // performClick runs the edit_btn toggle in onClick, which
                                        // from edit mode hides the bottom bar and clears the
                                        // selections.
                                        edit_btn.performClick();
                                        hideEditButton();
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RemoteActivity.this, R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }, 0, 500);
                }

                @Override
                public void leftClick(DialogInterface dialog) {
                }
            });
            alert.show();

        } else if (isEdit && mode == 1) {
            // The photo check accepts any selected row, while the split below moves only selected
            // unlocked rows. hasDeleted is set at confirmation here, but on completion in the
            // video branch.
            boolean hasSelect = false;
            for (MediaFile mediaFile : photoList) {
                if (mediaFile.select) {
                    hasSelect = true;
                    break;
                }
            }
            if (!hasSelect) {
                CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this, getString(R.string.want_del_photo));
                alert.show();
                return;
            }

            CustomAlertDialog alert = new CustomAlertDialog(RemoteActivity.this, null, getString(R.string.del_photo_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            alert.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                @Override
                public void rightClick(DialogInterface dialog) {
                    hasDeleted = true;
                    showProgress(getString(R.string.deleteNow));

                    deleteArr = new ArrayList<MediaFile>();
                    nowAllArr = new ArrayList<MediaFile>();
                    for (int index = 0; index < photoList.size(); index++) {
                        nowAllArr.add(photoList.get(index));
                    }
                    photoList.clear();
                    for (int i = 0; i < nowAllArr.size(); i++) {
                        MediaFile videoFile = nowAllArr.get(i);
                        if (!videoFile.lock && videoFile.select) {
                            deleteArr.add(videoFile);
                        } else {
                            photoList.add(videoFile);
                        }

                    }
                    allCount = 0;
                    deleteTimer = new Timer();
                    // Same one-file-per-500-ms timer as the video branch.
                    deleteTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new TimerTask() {
                                @Override
                                public void run() {
                                    SendRequest.remoteFileControl(4003,
                                            deleteArr.get(allCount).fPath, 4003, onResponseListener);
                                    if (allCount < deleteArr.size() - 1) {
                                        allCount = allCount + 1;
                                    } else {
                                        if (deleteTimer != null) {
                                            deleteTimer.cancel();
                                            deleteTimer = null;
                                        }
                                        // The redraw here depends on hasMorePhotos rather than
                                        // hasMoreVideos.
                                        if (!hasMorePhotos) {
                                            ((RemotePhotoFragment) photoFragment).refreshViewWithSize();
                                        }

                                        isDeleting = true;
                                        edit_btn.performClick();
                                        hideEditButton();
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RemoteActivity.this, R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }, 0, 500);
                }

                @Override
                public void leftClick(DialogInterface dialog) {
                }
            });
            alert.show();

        }
    }

    /**
     * 下载指定文件
     * @param mediaFile 媒体文件
     */
    public void downloadFile(MediaFile mediaFile) {
        // Single-file form of downloadFileList. It closes any earlier dialog, shows a
        // non-cancellable progress dialog, posts the first progress message, and stops a running
        // DownloadThread before a new one starts on the one-item list.
        dismissProgressBar();
        progressbarDialog = new CustomProgressbarDialog(RemoteActivity.this);
        progressbarDialog.show();
        progressbarDialog.setCancelable(false);
        progressbarDialog.setOnClickListener(new CustomProgressbarDialog.OnDialogClickLister() {

            @Override
            public void single_Click(DialogInterface dialog) {
                if (mDownloadThread != null) {
                    mDownloadThread.stopThread();
                    mDownloadThread = null;
                }
                // Cancel stops the thread here and posts HANDLE_CODE_CANCEL. The handler then
                // leaves edit mode, closes the dialog and shows download_cancel.
                mHandler.obtainMessage(HANDLE_CODE_CANCEL).sendToTarget();
            }
        });

        ArrayList<MediaFile> arr = new ArrayList<MediaFile>();
        arr.add(mediaFile);

        Bundle data = new Bundle();
        // Starting progress is "--" completed, the first file's size as total, 0 percent, file 1
        // of arr.size(). With a single file it reads file 1 of 1.
        data.putString("hasCompleted", "--");
        data.putString("total", String.valueOf(arr.get(0).size));
        data.putInt("percent", 0);
        data.putInt("index", 1);
        data.putInt("all", arr.size());
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLE_CODE_UPDATE;
        msg.setData(data);
        msg.sendToTarget();

        if (mDownloadThread != null) {
            mDownloadThread.stopThread();
            mDownloadThread = null;
        }
        mDownloadThread = new DownloadThread(mHandler, arr);
        mDownloadThread.start();
    }

    /**
     * 下载文件列表
     * @param arr 待下载文件列表
     */
    private void downloadFileList(ArrayList<MediaFile> arr) {
        dismissProgressBar();
        progressbarDialog = new CustomProgressbarDialog(RemoteActivity.this);
        progressbarDialog.show();
        progressbarDialog.setCancelable(false);
        progressbarDialog.setOnClickListener(new CustomProgressbarDialog.OnDialogClickLister() {

            @Override
            public void single_Click(DialogInterface dialog) {
                if (mDownloadThread != null) {
                    mDownloadThread.stopThread();
                    mDownloadThread = null;
                }
                mHandler.obtainMessage(HANDLE_CODE_CANCEL).sendToTarget();
            }
        });

        Bundle data = new Bundle();
        data.putString("hasCompleted", "--");
        // arr is never empty here, because downloadFiles returns before the confirm dialog when
        // nothing needs downloading. With three files the dialog starts at file 1 of 3 and shows
        // the first file's size as total.
        data.putString("total", String.valueOf(arr.get(0).size));
        data.putInt("percent", 0);
        data.putInt("index", 1);
        data.putInt("all", arr.size());
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLE_CODE_UPDATE;
        msg.setData(data);
        msg.sendToTarget();

        if (mDownloadThread != null) {
            mDownloadThread.stopThread();
            mDownloadThread = null;
        }
        mDownloadThread = new DownloadThread(mHandler, arr);
        mDownloadThread.start();
    }

    /**
     * 加载更多视频
     */
    public void loadMoreVideoList() {
        // The test amounts to video_page_index > renewNum, meaning past the last page, so paging
        // is marked finished. Otherwise one page of video_count rows is appended, and the last
        // page takes the remainder. Example: 25 files at 10 per page with renewNum 2: index 1
        // appends rows 10-19 and index 2 appends rows 20-24.
        if (video_page_index >= renewNum && video_page_index != renewNum) {
            isVideoLoadingMore = true;
        } else {
            ((RemoteVideoFragment) videoFragment).refreshView();
            if(video_page_index == renewNum) {
                videoList.addAll(allVideoList.subList(video_page_index * video_count, allVideoList.size()));
            }else {
                videoList.addAll(allVideoList.subList(video_page_index*video_count,(video_page_index+1)*video_count));
            }
            video_page_index++;
            isVideoLoadingMore = false;
            // The shown list, newest first like allVideoList, is grouped again with the new rows.
            ArrayList<MediaFile> tempList = updateListData(0, videoList);
            videoList.clear();
            videoList.addAll(tempList);

            getVideoThumbnail();
            ((RemoteVideoFragment) videoFragment).refreshViewWithSize();
        }
    }

    /**
     * 加载更多照片
     */
    public void loadMorePhotoList() {
        // Same paging with photo_count. Example: 45 photos at 20 per page give photoNum 2; index 1
        // appends rows 20-39 and index 2 appends rows 40-44.
        if (photo_page_index >= photoNum && photo_page_index != photoNum) {
            isLoadingMore = true;
        } else {
            ((RemotePhotoFragment) photoFragment).refreshView();
            if(photo_page_index == photoNum) {
                photoList.addAll(allPhotoList.subList(photo_page_index * photo_count, allPhotoList.size()));
            }else {
                photoList.addAll(allPhotoList.subList(photo_page_index*photo_count,(photo_page_index+1)*photo_count));
            }
            photo_page_index++;
            isLoadingMore = false;
            // photoList already holds headers; updateListData drops them and regroups the old and
            // new rows together.
            ArrayList<MediaFile> tempList = updateListData(1, photoList);
            photoList.clear();
            photoList.addAll(tempList);
            getPhotoThumbnail();
            ((RemotePhotoFragment) photoFragment).refreshViewWithSize();
        }
    }

    /**
     * 获取视频缩略图
     */
    private void getVideoThumbnail() {
    }

    /**
     * 获取照片缩略图
     */
    private void getPhotoThumbnail() {
    }

    /**
     * Static, holding the activity weakly, so queued messages do not keep a destroyed activity
     * reachable. COMPLETED, COMPLETED_SINGLE, CANCEL and FAILED each leave edit mode if it is on
     * and close the progress dialog; CANCEL and FAILED also show a toast. LACK_SPACE closes the
     * dialog and shows an alert without leaving edit mode.
     */
    private static class DownloadHandler extends Handler {
        private WeakReference<RemoteActivity> reference;

        public DownloadHandler(RemoteActivity activity) {
            reference = new WeakReference<>(activity);
        }

        public RemoteActivity getActivity() {
            // Returns null once the activity has been garbage collected.
            return reference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // UPDATE passes the five bundle fields straight to updateProgress, in the same keys
            // downloadFile and downloadFileList use for the first message.
            if (msg.what == HANDLE_CODE_UPDATE) {
                Bundle data = msg.getData();
                if (!getActivity().isFinishing()) {
                    if (getActivity().progressbarDialog != null) {
                        getActivity().progressbarDialog.updateProgress(
                                data.getString("hasCompleted"),
                                data.getString("total"),
                                data.getInt("percent"),
                                data.getInt("index"),
                                data.getInt("all")
                        );
                    }
                }
            } else if (msg.what == HANDLE_CODE_COMPLETED) {
                if (!getActivity().isFinishing()) {
                    if (getActivity().progressbarDialog != null) {
                        if (getActivity().isEdit) {
                            getActivity().edit_btn.performClick();
                        }
                        getActivity().progressbarDialog.dismiss();
                        getActivity().progressbarDialog = null;
                    }
                }
            } else if (msg.what == HANDLE_CODE_COMPLETED_SINGLE) {
                if (!getActivity().isFinishing()) {
                    if (getActivity().progressbarDialog != null) {
                        if (getActivity().isEdit) {
                            getActivity().edit_btn.performClick();
                        }
                        getActivity().progressbarDialog.dismiss();
                        getActivity().progressbarDialog = null;
                    }
                }
            } else if (msg.what == HANDLE_CODE_CANCEL) {
                CCLog.i("HANDLE_CODE_CANCEL");
                if (!getActivity().isFinishing()) {
                    if (getActivity().progressbarDialog != null) {
                        if (getActivity().isEdit) {
                            CCLog.i("HANDLE_CODE_CANCEL performClick");
                            getActivity().edit_btn.performClick();
                        }
                        getActivity().progressbarDialog.dismiss();
                        getActivity().progressbarDialog = null;
                        Toast.makeText(getActivity(), getActivity()
                                .getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (msg.what == HANDLE_CODE_FAILED) {
                if (!getActivity().isFinishing()) {
                    if (getActivity().progressbarDialog != null) {
                        if (getActivity().isEdit) {
                            getActivity().edit_btn.performClick();
                        }
                        getActivity().progressbarDialog.dismiss();
                        getActivity().progressbarDialog = null;
                        // FAILED may carry its own text under msg; without it the connect_fail
                        // string is shown.
                        String string = msg.getData().getString("msg",
                                getActivity().getString(R.string.connect_fail));
                        Toast.makeText(getActivity(), string,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (msg.what == HANDLE_CODE_LACK_SPACE) {
                if (!getActivity().isFinishing() &&
                        getActivity().progressbarDialog != null) {
                    getActivity().progressbarDialog.dismiss();
                    getActivity().progressbarDialog = null;
                    CustomAlertDialog alert = new CustomAlertDialog(getActivity(), getActivity()
                            .getString(R.string.memory_not_enough));
                    alert.show();
                }
            }
        }
    }
}
