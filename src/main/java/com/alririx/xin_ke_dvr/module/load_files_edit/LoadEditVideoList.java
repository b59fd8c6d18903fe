/*
 * Lists the video files in the DVRvideo folder under the path from BitmapUtils.getSDPath(), lets
 * the user tick rows, and deletes the ticked files after a confirm dialog. init creates the folder
 * if it is missing, fills list through getFileName and binds an adapter whose convert shows each
 * row's name, size, remote thumbnail and tick state. Selection lives in two maps keyed by row
 * position, shared by convert, the bulk buttons from initEvents and the delete handler. selectMap
 * holds only ticked rows, while stateMap also keeps rows unticked by hand. findView must run
 * before init and initEvents, since both use the views it looks up.
 */
package com.alririx.xin_ke_dvr.module.load_files_edit;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseFragment;
import com.alririx.xin_ke_dvr.common.adapter.CommonAdapter;
import com.alririx.xin_ke_dvr.common.adapter.ViewHolder;
import com.alririx.xin_ke_dvr.common.utils.BitmapUtils;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadEditVideoList extends BaseFragment {

    /**
     * Only one of selectnone and selectall is visible at a time, each with its tip. selectnone
     * ticks all rows, selectall clears all ticks, and each then shows the other button.
     */
    private RadioButton load_edit_video_selectnone;
    private RadioButton load_edit_video_selectall;
    private RadioButton load_edit_video_delete;
    private TextView   load_edit_video_selectnone_tip;
    private TextView   load_edit_video_selectall_tip;
    private ListView   videoListView;
    /**
     * Video names, one per row. Positions stored in both maps are indexes into this list, which is
     * only rebuilt after both maps are cleared.
     */
    private List<String> list;
    /**
     * Reassigned by every convert call, so it holds only the URL of the row bound last.
     */
    private String thumbnail_url;
    /**
     * true marks a ticked row and false a row unticked by hand. convert handles a missing entry
     * like false.
     */
    private HashMap<Integer, Boolean> stateMap;
    /**
     * Contains ticked rows only, each mapped to its own position. Its size is used for the empty
     * checks and the delete countdown.
     */
    private HashMap<Integer, Integer> selectMap;
    private CommonAdapter adapter;
    private NormalDialog dialog;
    private String[]     mStringBts;
    private KProgressHUD kProgressHUD;
    /**
     * Entries of selectMap not yet handled in the current delete pass; the list is read again once
     * it hits zero.
     */
    int surplusCount = 0;

    @Override
    protected int setViewId() {
        return R.layout.load_edit_video_list;
    }

    @Override
    protected void findView(View v) {
        load_edit_video_selectnone = (RadioButton) v.findViewById(R.id.load_edit_video_selectnone);
        load_edit_video_selectall = (RadioButton) v.findViewById(R.id.load_edit_video_selectall);
        load_edit_video_delete = (RadioButton) v.findViewById(R.id.load_edit_video_delete);
        videoListView = (ListView) v.findViewById(R.id.load_edit_video_list);
        load_edit_video_selectnone_tip = (TextView) v.findViewById(R.id.load_edit_video_selectnone_tip);
        load_edit_video_selectall_tip = (TextView) v.findViewById(R.id.load_edit_video_selectall_tip);
    }

    @Override
    protected void init() {
        // Labels from R.string.queding and R.string.quxiao, in that order, passed whole to btnText
        // by showTipDialog.
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        stateMap = new HashMap<Integer, Boolean>();
        selectMap = new HashMap<Integer, Integer>();

        //判断是否存在文件夹，若不存在则创建
        File dir = new File(BitmapUtils.getSDPath()+"/DVRvideo");
        // mkdirs also creates missing parent folders. An unreadable folder still leads to an empty
        // list, because getFileName checks for null.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        //获取文件夹下的文件列表
        getFileName();

        // convert reads names from the field list by position, not from its item argument.
        adapter = new CommonAdapter<String>(getActivity(),list,R.layout.load_edit_video_item) {
            @Override
            public void convert(ViewHolder holder, final int position, String item) {

                holder.setText(R.id.load_edit_video_name,list.get(position));

                File file = new File(BitmapUtils.getSDPath()+"/DVRvideo/"+list.get(position));
                String fileSize;
                // Each step divides by 1024 and shows two decimals. For example, 2621440 bytes
                // gives 2621440/1048576 = 2.5, shown as "2.50MB", and 1536 bytes gives "1.50KB".
                if (file.exists() && file.isFile()){
                    long size = file.length();
                    DecimalFormat df = new DecimalFormat("#.00");
                    if (size < 1024){
                        fileSize = df.format((double) size)+"BT";
                    }else if (size < 1024*1024){
                        fileSize = df.format((double)size/1024)+"KB";
                    }else if (size < 1024*1024*1024){
                        fileSize = df.format((double)size/(1024*1024))+"MB";
                    }else {
                        fileSize = df.format((double)size/(1024*1024*1024))+"GB";
                    }
                }else if (file.exists() && file.isDirectory()){
                    fileSize = "";
                }else {
                    fileSize="0BT";
                }
                holder.setText(R.id.load_edit_video_size,fileSize);

                // The thumbnail is requested over HTTP by name from a fixed remote MOVIE path with
                // a fixed query string, not taken from the local file.
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/"+list.get(position)+"?custom=1&cmd=4001";

                holder.setImageByUrl(R.id.load_edit_video_img,thumbnail_url,getActivity());

                final ImageView load_edit_video_select = (ImageView) holder.getView(R.id.load_edit_video_select);
                final ImageView load_edit_video_unselect = (ImageView) holder.getView(R.id.load_edit_video_unselect);
                RelativeLayout load_edit_video_select_layout = (RelativeLayout) holder.getView(R.id.load_edit_video_select_layout);

                // The visibility of the tick icon decides the toggle. The listener is replaced on
                // every bind, so a recycled view always acts on its current position.
                load_edit_video_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (load_edit_video_select.getVisibility() == View.GONE){
                            load_edit_video_select.setVisibility(View.VISIBLE);
                            load_edit_video_unselect.setVisibility(View.GONE);
                            selectMap.put(position,position);
                            stateMap.put(position,true);
                        }else {
                            load_edit_video_select.setVisibility(View.GONE);
                            load_edit_video_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position,false);
                            // When the last tick is removed, the selectnone pair is shown again.
                            if (selectMap.size() == 0){
                                load_edit_video_selectall.setVisibility(View.GONE);
                                load_edit_video_selectall_tip.setVisibility(View.GONE);
                                load_edit_video_selectnone.setVisibility(View.VISIBLE);
                                load_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // Because row views are reused, both icons are reset on every bind from stateMap.
                if (stateMap.get(position) != null) {
                    if (stateMap.get(position)) {
                        load_edit_video_select.setVisibility(View.VISIBLE);
                        load_edit_video_unselect.setVisibility(View.GONE);
                    }else {
                        load_edit_video_select.setVisibility(View.GONE);
                        load_edit_video_unselect.setVisibility(View.VISIBLE);
                    }
                }else {
                    load_edit_video_select.setVisibility(View.GONE);
                    load_edit_video_unselect.setVisibility(View.VISIBLE);
                }
            }
        };

        videoListView.setAdapter(adapter);
    }

    /**
     * Keeps names containing "MOV", "MP4" or "TS" anywhere, case-sensitive, so "clip.mp4" is
     * skipped. The order is that of File.list, unsorted.
     */
    private void getFileName() {
        String[] path = new File(BitmapUtils.getSDPath()+"/DVRvideo").list();
        list = new ArrayList<String>();
        // list() returns null when the folder cannot be read; the list then stays empty.
        for (int i = 0; path != null && i < path.length; i++){
            if (path[i].contains("MOV") || path[i].contains("MP4") || path[i].contains("TS")){
                list.add(path[i]);
            }
        }
    }

    /**
     * Builds a new NormalDialog on each call; the delete handler reads it back from the dialog
     * field to set the button callbacks. Touching outside the dialog does not close it.
     */
    private void showTipDialog(String tip){
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(tip)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Creates a new spinning, cancellable HUD in kProgressHUD, which the delete handler dismisses
     * after the last entry.
     */
    private void showProgress(String tip){
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(tip);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    @Override
    protected void initEvents() {
        load_edit_video_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticks positions 0 to list.size()-1; for example, 2 videos give keys 0 and 1 in
                // both maps. An empty list ticks nothing, but the buttons still swap.
                for (int i = 0; i < list.size(); i++) {
                    selectMap.put(i,i);
                    stateMap.put(i,true);
                }
                adapter.notifyDataSetChanged();
                load_edit_video_selectall.setVisibility(View.VISIBLE);
                load_edit_video_selectall_tip.setVisibility(View.VISIBLE);
                load_edit_video_selectnone.setVisibility(View.GONE);
                load_edit_video_selectnone_tip.setVisibility(View.GONE);
            }
        });

        load_edit_video_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stateMap makes every row show the unticked default when it is rebound.
                selectMap.clear();
                stateMap.clear();
                adapter.notifyDataSetChanged();
                load_edit_video_selectall.setVisibility(View.GONE);
                load_edit_video_selectall_tip.setVisibility(View.GONE);
                load_edit_video_selectnone.setVisibility(View.VISIBLE);
                load_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
            }
        });

        load_edit_video_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without any tick, the user only sees a toast.
                if (!selectMap.isEmpty()){
                    showTipDialog(getString(R.string.isDeleteSelecte));
                    dialog.setOnBtnClickL(
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    dialog.dismiss();
                                    // One decrement per entry, so the refresh below runs once,
                                    // after the last selected entry.
                                    surplusCount = selectMap.size();
                                    showProgress(getString(R.string.deleteNow));
                                    Iterator iterator = selectMap.entrySet().iterator();
                                    while (iterator.hasNext()){
                                        Map.Entry entry = (Map.Entry) iterator.next();
                                        // The value is the row position stored at tick time. list
                                        // is left untouched until the count reaches zero, so this
                                        // lookup still matches the row.
                                        int value = (int) entry.getValue();
                                        String fileName = list.get(value);
                                        File file = new File(BitmapUtils.getSDPath()+"/DVRvideo/"+fileName);
                                        // Only regular files are deleted; any other entry is
                                        // skipped but still counted.
                                        if (file.isFile())
                                            file.delete();
                                        file.exists();
                                        surplusCount = surplusCount - 1;

                                        if (surplusCount == 0){
                                            // All lookups are done, so list and both maps are
                                            // emptied and the folder is read again.
                                            list.clear();
                                            stateMap.clear();
                                            selectMap.clear();
                                            // After deletion the names are listed with the filter
                                            // of getFileName, less those containing "temp".
                                            String[] path = new File(BitmapUtils.getSDPath() + "/DVRvideo").list();
                                            for (int i = 0; path != null && i < path.length; i++){
                                                if (path[i].contains("temp"))
                                                    continue;
                                                if (!(path[i].contains("MOV") || path[i].contains("MP4") || path[i].contains("TS")))
                                                    continue;
                                                list.add(path[i]);
                                            }

                                            // The HUD is dismissed and the toast shown only here,
                                            // once every selected entry has been processed.
                                            adapter.notifyDataSetChanged();
                                            kProgressHUD.dismiss();

                                            // With no tick left, the selectnone pair is visible
                                            // again.
                                            load_edit_video_selectall.setVisibility(View.GONE);
                                            load_edit_video_selectall_tip.setVisibility(View.GONE);
                                            load_edit_video_selectnone.setVisibility(View.VISIBLE);
                                            load_edit_video_selectnone_tip.setVisibility(View.VISIBLE);

                                            Toast.makeText(getActivity(),R.string.deleteSuccess,Toast.LENGTH_SHORT).show();

                                        }
                                    }

                                }
                            },
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    // Cancel closes the dialog and keeps the current selection.
                                    dialog.dismiss();
                                }
                            }
                    );
                }else {
                    Toast.makeText(getActivity(),R.string.pleaseSelectedFiles,Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Nothing to load here; init builds the list.
     */
    @Override
    protected void loadData() {

    }
}
