/*
 * Lists the locked recordings held in VLCApplication.lockVideoList, lets the user tick rows, and
 * downloads the ticked files over HTTP into a DVRvideo folder under getSDPath(), with a percentage
 * and a cancel button on each row. Selection lives in stateMap and selectMap, both keyed by list
 * position. The download button sets surplusCount and isDownload and then binds every selected
 * row; it is the adapter's convert() that starts each transfer and stores its handler in
 * isInDownloadList. Each success, failure, skipped existing file or single cancel decrements
 * surplusCount, and the last one restores the toolbar and clears isDownload. Confirming
 * cancel-all, or destroying the activity mid-round, cancels every stored handler at once.
 */
package com.alririx.xin_ke_dvr.module.dvr_files.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.adapter.CommonAdapter;
import com.alririx.xin_ke_dvr.common.adapter.ViewHolder;
import com.alririx.xin_ke_dvr.common.utils.BitmapUtils;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.OneVideoListInfo;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.VideoListInfo;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.videolan.libvlc.VLCApplication;

/**
 * @描述: 加锁录像的选择与下载
 */
public class LockVideoEdit extends BaseActivity {

    private RadioButton lock_video_selectnone;           //全选按钮
    private TextView lock_video_selectnone_tip;           //全选按钮提示
    private RadioButton lock_video_selectall;            //取消全选按钮
    private TextView lock_video_selectall_tip;            //取消全选提示

    private RadioButton lock_video_download;             //下载按钮
    private TextView lock_edit_video_download_tip;  //下载提示
    private RadioButton lock_video_canceldowload;         //取消下载按钮
    private TextView lock_edit_video_canceldowload_tip;  //取消下载提示

    /**
     * Like size, thumbnail_url and filePath, this is set afresh by each convert() call and read
     * only within that call; the download callbacks never read these fields, they use captured
     * views and position.
     */
    private String videoName;//视频的名称
    /**
     * Bytes, as given by the bean's SIZE; it is compared with file.length() and shown in MB.
     */
    private int size;        //视频的大小
    private CommonAdapter adapter; //视频列表的适配器
    private ListView videoListView;  //视频列表
    /**
     * Scratch holder for the current row; which of this and oneFileBean_List is filled depends on
     * VLCApplication.noOneFile, and both are overwritten on every bind.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    private String thumbnail_url;             //视频的缩略图的url
    private String filePath;           //下载视频的地址
    private HttpUtils downloadManager; //下载框架
    /**
     * Cleared at the start of each download round but not pruned when a row ends, so an entry can
     * outlive its transfer; isRunning() pairs it with stateMap, whose entry is removed when the
     * row ends.
     */
    private HashMap<Integer, HttpHandler> isInDownloadList;//每条信息对应的下载任务
    /**
     * Keyed by list position: the view the row was last bound to, which for a running row is the
     * view its download was started with. Its callbacks and cancel button write to that view.
     */
    private HashMap<Integer, View> downloadViews;
    /**
     * true shows the row ticked, false unticked, and a missing key is also shown unticked; entries
     * are removed when a row's download ends.
     */
    private HashMap<Integer, Boolean> stateMap;        //保存每条信息的状态
    /**
     * Only the keys and size() matter, since each value repeats its key; size() seeds surplusCount
     * and emptiness decides whether the download button does anything.
     */
    private HashMap<Integer, Integer> selectMap;       //被选中的 每条信息
    private NormalDialog dialog;//弹框
    private String[] mStringBts;//弹框的按钮

    @Override
    protected int setViewId() {
        return R.layout.lock_video_edit;
    }

    @Override
    protected void findView() {
        //全选
        lock_video_selectnone = (RadioButton) findViewById(R.id.lock_video_selectnone);
        //取消全选
        lock_video_selectall = (RadioButton) findViewById(R.id.lock_video_selectall);
        //滑动信息列表
        videoListView = (ListView) findViewById(R.id.lock_video_edit);
        //下载按钮
        lock_video_download = (RadioButton) findViewById(R.id.lock_edit_video_download);
        lock_video_canceldowload = (RadioButton) findViewById(R.id.lock_edit_video_canceldowload);
        //全选按钮提示
        lock_video_selectnone_tip = (TextView) findViewById(R.id.lock_video_selectnone_tip);
        //取消全选提示
        lock_video_selectall_tip = (TextView) findViewById(R.id.lock_video_selectall_tip);
        //下载按钮提示
        lock_edit_video_download_tip = (TextView) findViewById(R.id.lock_edit_video_download_tip);
        lock_edit_video_canceldowload_tip = (TextView) findViewById(R.id.lock_edit_video_canceldowload_tip);
    }

    /**
     * True from the download button click until every selected row has finished, failed or been
     * cancelled. While it is true, convert() starts downloads and the select-all buttons and row
     * taps are refused.
     */
    boolean isDownload = false;  //保存是否有下载状态
    /**
     * Selected rows of the current round still not ended; with 3 ticked rows it starts at 3, and
     * the third success, failure, skip or cancel brings it to 0 and resets the toolbar.
     */
    int surplusCount = 0;        //保存剩余下载的个数
    @Override
    protected void init() {

        // A single HttpUtils instance serves every row's download.
        downloadManager = new HttpUtils();
        isInDownloadList = new HashMap<>();
        downloadViews = new HashMap<>();
        stateMap = new HashMap<>();
        selectMap = new HashMap<>();

        // Index 0 is the confirm text and index 1 the cancel text; the two listeners passed to
        // setOnBtnClickL in the cancel-all handler follow this order.
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};

        // The adapter reads the shared lockVideoList directly, so every map key is an index into
        // that list.
        adapter = new CommonAdapter(this, VLCApplication.lockVideoList, R.layout.lock_video_edit_item) {

            // A running row gets back the view its download was started with, and that view is
            // never recycled for another row.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (isRunning(position)) {
                    return downloadViews.get(position);
                }
                // Stored after every bind that is not of a running row; if this bind just started
                // a download, isRunning is now true and later getView calls for this position
                // return this same view.
                View view = super.getView(position, convertView, parent);
                downloadViews.put(position, view);
                return view;
            }

            @Override
            public int getItemViewType(int position) {
                // Rows that are not running share type 0 and are recycled normally; a row drops
                // back to type 0 once its stateMap entry is removed.
                return isRunning(position) ? IGNORE_ITEM_VIEW_TYPE : 0;
            }

            @Override
            public void convert(ViewHolder holder, final int position, Object item) {
                // noOneFile picks which bean class the list holds; both expose NAME and SIZE,
                // which are all the row needs.
                if (VLCApplication.noOneFile) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
                    videoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
                    videoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }
                // The thumbnail URL appends the file name and a fixed query string to a fixed
                // device path, unchanged by getWifiFamily().
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/RO/"+videoName+"?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.lock_edit_video_img, thumbnail_url, LockVideoEdit.this);
                holder.setText(R.id.lock_edit_video_name, videoName);
                // size / 1024 is integer division, so kilobytes are truncated first: 5,000,000
                // bytes gives 4882, then 4.767..., rounded half up to 4.77 and shown as "4.77MB".
                double textSize = size / 1024;
                Double sizeMB = new BigDecimal(textSize / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                holder.setText(R.id.lock_edit_video_size, sizeMB + "MB");
                final Button cancel_download = (Button) holder.getView(R.id.lock_edit_video_cancel_download);
                final TextView videoProgress = (TextView) holder.getView(R.id.lock_edit_video_progress);
                final ImageView lock_video_select = (ImageView) holder.getView(R.id.lock_video_select);
                final ImageView lock_video_unselect = (ImageView) holder.getView(R.id.lock_video_unselect);
                RelativeLayout lock_video_select_layout = (RelativeLayout) holder.getView(R.id.lock_video_select_layout);
                //是否选中按钮点击事件
                lock_video_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Refused while downloading, like select all, so surplusCount and the
                        // started handlers stay consistent.
                        if (isDownload) {
                            Toast.makeText(LockVideoEdit.this, R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                        } else if (lock_video_select.getVisibility() == View.GONE) {
                            lock_video_select.setVisibility(View.VISIBLE);
                            lock_video_unselect.setVisibility(View.GONE);
                            // Ticking a row leaves the select-all and clear-all buttons as they
                            // are; only unticking the last ticked row switches them back.
                            selectMap.put(position, position);
                            stateMap.put(position, true);
                        } else {
                            lock_video_select.setVisibility(View.GONE);
                            lock_video_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position, false);
                            //没有选择一条信息
                            if (selectMap.size() == 0) {
                                lock_video_selectall.setVisibility(View.GONE);
                                lock_video_selectall_tip.setVisibility(View.GONE);
                                lock_video_selectnone.setVisibility(View.VISIBLE);
                                lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                //状态不为空
                if (stateMap.get(position) != null) {
                    //选中
                    if (stateMap.get(position)) {
                        lock_video_select.setVisibility(View.VISIBLE);
                        lock_video_unselect.setVisibility(View.GONE);
                        // Only during a download round does binding start work; outside it a
                        // ticked row just shows the ticked icon.
                        if (isDownload) {
                            cancel_download.setVisibility(View.VISIBLE);
                            videoProgress.setVisibility(View.VISIBLE);
                            // No handler means this row has not been started in this round,
                            // because the download button clears isInDownloadList before binding.
                            if (isInDownloadList.get(position) == null) {
                                // getWifiFamily() == 1 selects the download path without the MOVIE
                                // segment; any other value keeps it.
                                if ( VLCApplication.getWifiFamily() == 1) {
                                    filePath = "http://192.168.1.254/CARDV/RO/"+videoName;
                                } else {
                                    filePath = "http://192.168.1.254/CARDV/MOVIE/RO/"+videoName;
                                }
                                File file = localVideoFile(videoName);
                                // The defaults 0 and 1 can never be equal, so a missing local file
                                // always leads to a download.
                                double fileLength = 0;
                                double videoSize = 1;
                                if (file.exists() && file.isFile()) {
                                    // Compared in bytes, so a truncated copy is fetched again.
                                    fileLength = file.length();
                                    videoSize = size;
                                }
                                // Equal lengths count as already downloaded: for example a local
                                // 5,000,000-byte file against SIZE 5,000,000 is unticked and
                                // counted off without any request.
                                if (fileLength == videoSize) {
                                    Toast.makeText(LockVideoEdit.this, R.string.fileExists, Toast.LENGTH_SHORT).show();
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    lock_video_select.setVisibility(View.GONE);
                                    lock_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;
                                    // If every selected file already existed, the round ends here,
                                    // during the download button's binding loop, and the toolbar
                                    // returns to its idle state.
                                    if (surplusCount == 0) {
                                        lock_video_selectall.setVisibility(View.GONE);
                                        lock_video_selectall_tip.setVisibility(View.GONE);
                                        lock_video_selectnone.setVisibility(View.VISIBLE);
                                        lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                        lock_video_canceldowload.setVisibility(View.GONE);
                                        lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                        lock_video_download.setVisibility(View.VISIBLE);
                                        lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }
                                } else {
                                    // The callbacks write to the widgets of this bind, not to
                                    // whatever view the list currently shows, which is why getView
                                    // keeps handing this view back while the row runs.
                                    HttpHandler httpHandler = downloadManager.download(filePath, file.getPath(), new RequestCallBack<File>() {
                                        @Override
                                        public void onSuccess(ResponseInfo<File> responseInfo) {
                                            // The handler stored below is looked up by
                                            // position, so the put must have happened before this
                                            // callback runs.
                                            isInDownloadList.get(position).cancel();
                                            videoProgress.setVisibility(View.GONE);
                                            cancel_download.setVisibility(View.GONE);
                                            lock_video_select.setVisibility(View.GONE);
                                            lock_video_unselect.setVisibility(View.VISIBLE);
                                            Toast.makeText(LockVideoEdit.this, R.string.downloadSuccessfully, Toast.LENGTH_SHORT).show();
                                            // Removing the stateMap entry makes isRunning false,
                                            // so the next rebind may recycle this row's view
                                            // again.
                                            stateMap.remove(position);
                                            selectMap.remove(position);
                                            surplusCount--;
                                            if (surplusCount == 0) {
                                                lock_video_selectall.setVisibility(View.GONE);
                                                lock_video_selectall_tip.setVisibility(View.GONE);
                                                lock_video_selectnone.setVisibility(View.VISIBLE);
                                                lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                                lock_video_canceldowload.setVisibility(View.GONE);
                                                lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                                lock_video_download.setVisibility(View.VISIBLE);
                                                lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                                isDownload = false;
                                            }
                                        }

                                        @Override
                                        public void onFailure(HttpException e, String s) {
                                            // Failure is counted off exactly like success, so
                                            // surplusCount still reaches 0, only without a toast.
                                            isInDownloadList.get(position).cancel();
                                            videoProgress.setVisibility(View.GONE);
                                            cancel_download.setVisibility(View.GONE);
                                            lock_video_select.setVisibility(View.GONE);
                                            lock_video_unselect.setVisibility(View.VISIBLE);
                                            stateMap.remove(position);
                                            selectMap.remove(position);
                                            surplusCount--;
                                            if (surplusCount == 0) {
                                                lock_video_selectall.setVisibility(View.GONE);
                                                lock_video_selectall_tip.setVisibility(View.GONE);
                                                lock_video_selectnone.setVisibility(View.VISIBLE);
                                                lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                                lock_video_canceldowload.setVisibility(View.GONE);
                                                lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                                lock_video_download.setVisibility(View.VISIBLE);
                                                lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                                isDownload = false;
                                            }
                                        }

                                        @Override
                                        public void onLoading(long total, long current, boolean isUploading) {
                                            // Only the first visible position is consulted; the
                                            // text is written to this row's captured TextView
                                            // either way the list has scrolled.
                                            int totalIndex = videoListView.getFirstVisiblePosition();//获取可见的第一个view的对应的position
                                            if (position - totalIndex >= 0) {
                                                // For current 2,500,000 of total 10,000,000 this is
                                                // 25.0, shown as "25%"; the int cast truncates, so
                                                // 99.9 shows as "99%".
                                                double progress = (double) current / (double) total * 100;
                                                videoProgress.setText((int) progress + "%");
                                            }
                                            super.onLoading(total, current, isUploading);
                                        }
                                    });
                                    // Storing the handler also makes isRunning true for this
                                    // position, so later getView calls return the view bound here.
                                    isInDownloadList.put(position, httpHandler);
                                    //取消视频下载
                                    cancel_download.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Cancelling one row counts it off like a finish and
                                            // leaves the other rows running.
                                            isInDownloadList.get(position).cancel();
                                            videoProgress.setVisibility(View.GONE);
                                            cancel_download.setVisibility(View.GONE);
                                            lock_video_select.setVisibility(View.GONE);
                                            lock_video_unselect.setVisibility(View.VISIBLE);
                                            stateMap.remove(position);
                                            selectMap.remove(position);
                                            surplusCount--;
                                            //剩余下载个数为0
                                            if (surplusCount == 0) {
                                                lock_video_selectall.setVisibility(View.GONE);
                                                lock_video_selectall_tip.setVisibility(View.GONE);
                                                lock_video_selectnone.setVisibility(View.VISIBLE);
                                                lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                                lock_video_canceldowload.setVisibility(View.GONE);
                                                lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                                lock_video_download.setVisibility(View.VISIBLE);
                                                lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                                isDownload = false;
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // A row that is not ticked is reset completely, progress text included,
                        // because a recycled view may still show another row's state.
                        cancel_download.setVisibility(View.GONE);
                        videoProgress.setText("0%");
                        videoProgress.setVisibility(View.GONE);
                        lock_video_select.setVisibility(View.GONE);
                        lock_video_unselect.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A position with no state entry is shown the same way as an unticked one.
                    cancel_download.setVisibility(View.GONE);
                    videoProgress.setText("0%");
                    videoProgress.setVisibility(View.GONE);
                    lock_video_select.setVisibility(View.GONE);
                    lock_video_unselect.setVisibility(View.VISIBLE);
                }
            }
        };
        videoListView.setAdapter(adapter);
    }
    @Override
    protected void loadData() {
    }

    /**
     * Whether the row's download was started in this round and has not finished, failed or been
     * cancelled.
     */
    private boolean isRunning(int position) {
        // All three must hold: a round in progress, a handler stored this round and the row still
        // ticked; ending a row removes its stateMap entry, which turns this false even though its
        // handler stays in the map.
        return isDownload && isInDownloadList.get(position) != null && Boolean.TRUE.equals(stateMap.get(position));
    }

    /**
     * 视频在本地DVRvideo目录下的保存文件
     */
    private File localVideoFile(String name) {
        // getName() drops any directory part of name, so "a/b.mp4" is saved as b.mp4 directly in
        // the DVRvideo folder under getSDPath().
        return new File(BitmapUtils.getSDPath() + "/DVRvideo/", new File(name).getName());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving mid-round cancels every handler stored this round, including those of rows that
        // have already ended, since the map is not pruned.
        if (isDownload) {
            for (Map.Entry<Integer, HttpHandler> entry : isInDownloadList.entrySet()) {
                entry.getValue().cancel();
            }
            stateMap.clear();
            selectMap.clear();
            isDownload = false;
        }
    }

    /**
     * new弹框提示
     */
    private void showTipDialog(String content) {
        // Each call builds a new dialog and stores it in the field, so callers must call this
        // before setting its button listeners.
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true).cornerRadius(5).content(content).contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f).widthScale(0.85f).btnText(mStringBts).show();
        // Touching outside does not dismiss the dialog, so the user must press one of its buttons.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initEvents() {
        //全选
        lock_video_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownload) {
                    Toast.makeText(LockVideoEdit.this, R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // Ticks every index of lockVideoList; the rebind then shows every row ticked
                    // and the toolbar switches to the clear-all button.
                    for (int j = 0; j < VLCApplication.lockVideoList.size(); j++) {
                        selectMap.put(j, j);
                        stateMap.put(j, true);
                    }
                    adapter.notifyDataSetChanged();
                    lock_video_selectall.setVisibility(View.VISIBLE);
                    lock_video_selectall_tip.setVisibility(View.VISIBLE);
                    lock_video_selectnone.setVisibility(View.GONE);
                    lock_video_selectnone_tip.setVisibility(View.GONE);
                }
            }
        });

        //取消全选
        lock_video_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownload) {
                    Toast.makeText(LockVideoEdit.this, R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing both maps leaves every row without state, which convert() shows as
                    // unticked.
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    lock_video_selectall.setVisibility(View.GONE);
                    lock_video_selectall_tip.setVisibility(View.GONE);
                    lock_video_selectnone.setVisibility(View.VISIBLE);
                    lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                }
            }
        });
        //下载选中
        lock_video_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //有选中的信息
                if (!selectMap.isEmpty()) {
                    // Handlers from an earlier round are forgotten, so convert() treats every
                    // selected row as not yet started.
                    isInDownloadList.clear();
                    lock_video_canceldowload.setVisibility(View.VISIBLE);
                    lock_edit_video_canceldowload_tip.setVisibility(View.VISIBLE);
                    lock_video_download.setVisibility(View.GONE);
                    lock_edit_video_download_tip.setVisibility(View.GONE);
                    // Must be set before the rows are bound below, because binding can immediately
                    // count off existing files.
                    surplusCount = selectMap.size();
                    isDownload = true;//开始下载
                    // Binding a row is what starts its download, so every selected row is bound
                    // now, the ones off screen too; the rebind then shows the visible rows.
                    for (Integer position : new ArrayList<>(selectMap.keySet())) {
                        adapter.getView(position, null, videoListView);
                    }
                    // Rows already started get their stored views back from getView, so this
                    // rebind does not start them a second time.
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(LockVideoEdit.this, R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //取消下载
        lock_video_canceldowload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog field must hold the new dialog before setOnBtnClickL below, so
                // showTipDialog has to run first.
                showTipDialog(getString(R.string.cancelAllButton));
                // 设置点击按钮的监听事件
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        // Confirm stops every handler of this round, clears all selection and
                        // returns the toolbar to idle; surplusCount is left as is, since the next
                        // round assigns it again.
                        dialog.dismiss();
                        //停止所有下载任务
                        for (Map.Entry<Integer, HttpHandler> entry : isInDownloadList.entrySet()) {
                            entry.getValue().cancel();
                        }
                        stateMap.clear();
                        selectMap.clear();
                        lock_video_canceldowload.setVisibility(View.GONE);
                        lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                        lock_video_download.setVisibility(View.VISIBLE);
                        lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                        lock_video_selectall.setVisibility(View.GONE);
                        lock_video_selectall_tip.setVisibility(View.GONE);
                        lock_video_selectnone.setVisibility(View.VISIBLE);
                        lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                        isDownload = false;
                        // With isDownload false, isRunning is false for every row, so this rebind
                        // recycles views normally and shows every row unticked.
                        adapter.notifyDataSetChanged();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        // The second button only closes the dialog, and the downloads keep
                        // running.
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    //关闭 activity
    public void closeLockVideoEdit(View view) {
        // Takes a View so it can serve as a click handler; finishing leads to onDestroy(), which
        // cancels downloads still running in the current round.
        finish();
    }
}
