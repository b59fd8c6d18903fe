/*
 * Lists the recorder's files, each row with a check mark and a download percent, and runs
 * downloads and deletions for the selected ones. Row clicks and the select-all button change
 * selectSet. The download button starts one xUtils download per selected file, or offers to cancel
 * them all while any are running. Delete asks for confirmation, then sends one request per
 * selected file. selectSet, downloadMap and progressMap are keyed by the bean objects in files,
 * and refresh redraws the rows and button labels from them after each change. While downloadMap is
 * non-empty, selection changes and deletion are refused.
 */
package com.alririx.xin_ke_dvr.module.dvr_files_edit;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseFragment;
import com.alririx.xin_ke_dvr.common.adapter.CommonAdapter;
import com.alririx.xin_ke_dvr.common.adapter.ViewHolder;
import com.alririx.xin_ke_dvr.common.utils.BitmapUtils;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.VideoListInfo.LISTBean.ALLFileBean.FileBean;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.videolan.libvlc.VLCApplication;

/**
 * Selects the recorder's videos (VLCApplication.dvrVideoList, as VideoList loaded it) to download
 * into the phone's DVRvideo folder or to delete on the recorder (cmd 4003). Pref "isDownload" is
 * true while downloads run, so DvrFilesEdit keeps the tab. DvrEditPhotoList does the same for photos.
 */
public class DvrEditVideoList extends BaseFragment {

    /**
     * The list the rows show, held by reference rather than copied. delete removes beans from it
     * in place, and a subclass may fill it in its loadData.
     */
    protected final ArrayList<Object> files;
    /**
     * dvrFolder is the recorder's HTTP folder URL ending in a slash; phoneFolder is a local path
     * without one. A file name is appended to the first and passed as the child of the second.
     */
    private final String dvrFolder, phoneFolder;
    private ListView listView;
    private Button selectAll, download, delete;
    private CommonAdapter adapter;
    private NormalDialog dialog;
    /**
     * Created anew by each showProgress call. It is protected so DvrEditPhotoList can dismiss the
     * one it shows while loading.
     */
    protected KProgressHUD kProgressHUD;
    private HttpUtils downloadManager;
    /** Selected files, downloads running and their percent, all by bean so a changed list keeps them apart. */
    private HashSet<Object> selectSet;
    /**
     * Holds one handler per running download so each can be cancelled. Whether it is empty decides
     * the button label, the refusal check and the isDownload pref.
     */
    private HashMap<Object, HttpHandler> downloadMap;
    /**
     * The last reported percent per downloading bean. A bean without an entry shows an empty
     * progress text.
     */
    private HashMap<Object, Integer> progressMap;
    /** Delete replies still awaited. */
    private int surplusCount;

    public DvrEditVideoList() {
        this(VLCApplication.dvrVideoList, "MOVIE", "DVRvideo");
    }

    protected DvrEditVideoList(ArrayList<Object> files, String dvrFolder, String phoneFolder) {
        this.files = files;
        // For example, "MOVIE" gives a folder URL ending in /CARDV/MOVIE/, and a row's file URL is
        // that plus its NAME.
        this.dvrFolder = "http://192.168.1.254/CARDV/" + dvrFolder + "/";
        this.phoneFolder = BitmapUtils.getSDPath() + "/" + phoneFolder;
    }

    @Override
    protected int setViewId() {
        return R.layout.dvr_edit_list;
    }

    @Override
    protected void findView(View v) {
        listView = (ListView) v.findViewById(R.id.dvr_edit_list);
        selectAll = (Button) v.findViewById(R.id.dvr_edit_select_all);
        download = (Button) v.findViewById(R.id.dvr_edit_download);
        delete = (Button) v.findViewById(R.id.dvr_edit_delete);
    }

    @Override
    protected void init() {
        downloadManager = new HttpUtils();
        selectSet = new HashSet<>();
        downloadMap = new HashMap<>();
        progressMap = new HashMap<>();
        // Rows bind straight to files, so notifyDataSetChanged redraws them from the current
        // selection and progress state.
        adapter = new CommonAdapter(getActivity(), files, R.layout.dvr_edit_item) {
            @Override
            public void convert(ViewHolder h, int position, Object item) {
                FileBean file = (FileBean) item;
                // The row image is loaded from the file's URL with a cmd 4001 query appended.
                h.setImageByUrl(R.id.dvr_edit_img, dvrFolder + file.getNAME() + "?custom=1&cmd=4001", getActivity());
                h.setText(R.id.dvr_edit_name, file.getNAME());
                // Size in megabytes, rounded to two decimals: SIZE 2097152 gives 2048, then 2.0,
                // shown as 2.0MB; SIZE 1572864 shows as 1.5MB.
                double sizeMB = (double) (file.getSIZE() / 1024) / 1024;
                h.setText(R.id.dvr_edit_size, new BigDecimal(sizeMB).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "MB");
                // Empty until the first onLoading with a known total, and empty again once that
                // download ends.
                h.setText(R.id.dvr_edit_progress, progressMap.containsKey(item) ? progressMap.get(item) + "%" : "");
                h.getView(R.id.dvr_edit_select).setActivated(selectSet.contains(item));
            }
        };
        listView.setAdapter(adapter);
    }

    /** Redraws the rows and the bar. */
    protected void refresh() {
        adapter.notifyDataSetChanged();
        // containsAll is true for an empty list, so the isEmpty check keeps the label at select
        // all when there are no files.
        selectAll.setText(!files.isEmpty() && selectSet.containsAll(files) ? R.string.deselect_all : R.string.select_all);
        download.setText(downloadMap.isEmpty() ? R.string.cd_download : R.string.cd_cancel_download);
    }

    private void downloadsChanged() {
        // The pref mirrors whether any download is running, so every change to downloadMap goes
        // through here.
        PreferenceUtil.commitBoolean("isDownload", !downloadMap.isEmpty());
        refresh();
    }

    /**
     * Returns true, and shows a toast, while any download runs. Callers use it to block selection
     * changes and deletion.
     */
    private boolean refuseWhileDownloading() {
        if (!downloadMap.isEmpty()) {
            Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
        }
        return !downloadMap.isEmpty();
    }

    private void showTipDialog(String content) {
        // Replaces the dialog field on each call, so callers attach their button listeners after
        // this call, with the acting listener first.
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true).cornerRadius(5).content(content).contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f).widthScale(0.85f).btnText(getString(R.string.queding), getString(R.string.quxiao)).show();
        // Touching outside does not cancel, so only the two buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);
    }

    protected void showProgress(String label) {
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    @Override
    protected void initEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the clicked bean: remove returns false when it was not selected, and
                // only then is it added. While downloading, neither happens, but the bar still
                // redraws.
                if (!refuseWhileDownloading() && !selectSet.remove(files.get(position))) {
                    selectSet.add(files.get(position));
                }
                refresh();
            }
        });
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refuseWhileDownloading()) {
                    // Clears the selection when every file is already selected; otherwise it
                    // selects all of them.
                    if (selectSet.containsAll(files)) {
                        selectSet.clear();
                    } else {
                        selectSet.addAll(files);
                    }
                    refresh();
                }
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing running, the button starts downloads; otherwise it acts as a
                // cancel-all that needs confirmation.
                if (downloadMap.isEmpty()) {
                    download();
                    return;
                }
                showTipDialog(getString(R.string.cancelAllButton));
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        // Cancels each running handler and then empties both maps together. The
                        // selection stays, and the button returns to download.
                        for (HttpHandler handler : downloadMap.values()) {
                            handler.cancel();
                        }
                        downloadMap.clear();
                        progressMap.clear();
                        downloadsChanged();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refuseWhileDownloading()) {
                    return;
                }
                if (selectSet.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                    return;
                }
                showTipDialog(getString(R.string.isDeleteSelecte));
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        delete();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /** Starts one download per selected file; a file the phone holds whole already is skipped. */
    private void download() {
        if (selectSet.isEmpty()) {
            Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
            return;
        }
        // Iterates over a copy because skipped files are removed from selectSet inside the loop.
        for (final Object item : selectSet.toArray()) {
            FileBean file = (FileBean) item;
            File target = new File(phoneFolder, file.getNAME());
            // A local file whose length equals the recorder's SIZE counts as complete. A shorter
            // one is downloaded again to the same path.
            if (target.length() == file.getSIZE()) {
                Toast.makeText(getActivity(), R.string.fileExists, Toast.LENGTH_SHORT).show();
                selectSet.remove(item);
                continue;
            }
            // download returns its handler at once and the callbacks run later, so every started
            // bean is in downloadMap before downloadsChanged runs below.
            downloadMap.put(item, downloadManager.download(dvrFolder + file.getNAME(), target.getPath(), new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    // Only a finished file leaves the selection. After a failure it stays
                    // selected, so a later tap on download tries it again.
                    selectSet.remove(item);
                    downloaded(item, R.string.downloadSuccessfully);
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    downloaded(item, R.string.downloadFail);
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    // Skips reports that have no known total, which avoids dividing by zero. For
                    // example, 512 of 2048 bytes stores 25.
                    if (total > 0) {
                        progressMap.put(item, (int) (current * 100 / total));
                        adapter.notifyDataSetChanged();
                    }
                }
            }));
        }
        downloadsChanged();
    }

    /**
     * The common end of one download, success or failure. When the last one ends, the button reads
     * download again and the pref turns false.
     */
    private void downloaded(Object item, int tip) {
        Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
        downloadMap.remove(item);
        progressMap.remove(item);
        downloadsChanged();
    }

    /** Asks the recorder to delete each selected file; a deleted one leaves the shared list. */
    private void delete() {
        // surplusCount counts every request, and each reply or error decrements it once, so the
        // HUD closes only after all have answered.
        showProgress(getString(R.string.deleteNow));
        surplusCount = selectSet.size();
        // Iterates over a copy because success replies remove beans from selectSet.
        for (final Object item : selectSet.toArray()) {
            VLCApplication.queue.add(new StringRequest(Request.Method.GET,
                    "http://192.168.1.254/?custom=1&cmd=4003&str=" + ((FileBean) item).getFPATH(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Status 0 counts as deleted. Any other status, or a reply without
                                // a Function object, leaves the bean in both files and selectSet.
                                if (XmlToJson.convertXml2Json(response).getJSONObject("Function").getInt("Status") == 0) {
                                    files.remove(item);
                                    selectSet.remove(item);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            deleted();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            deleted();
                        }
                    }));
        }
    }

    /**
     * Example: with three files selected and one refused, the third reply brings the count to zero
     * while selectSet still holds one bean, so the deleteFail toast shows.
     */
    private void deleted() {
        // isAdded: replies may come after the editor closed.
        if (--surplusCount == 0 && isAdded()) {
            kProgressHUD.dismiss();
            // Files the recorder refused stay selected.
            Toast.makeText(getActivity(), selectSet.isEmpty() ? R.string.deleteSuccess : R.string.deleteFail, Toast.LENGTH_SHORT).show();
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Downloads do not outlive the fragment: each handler still in downloadMap is cancelled.
        for (HttpHandler handler : downloadMap.values()) {
            handler.cancel();
        }
    }

    @Override
    protected void loadData() {
    }
}
