/*
 * Lists the JPG photos in the DVRphoto folder under the path from BitmapUtils.getSDPath(), lets
 * the user tick rows, and deletes the ticked files after a confirm dialog. init creates the folder
 * if it is missing, fills list through getFileName and binds an adapter whose convert draws each
 * row's name, size, remote thumbnail and tick state. Two maps keyed by row position carry the
 * selection between convert, the bulk buttons wired in initEvents and the delete handler.
 * selectMap holds ticked rows only, while stateMap also remembers rows unticked by hand. init and
 * initEvents both use the views looked up in findView, so findView has to run before them.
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

public class LoadEditPhotoList extends BaseFragment {

    /**
     * The selectnone and selectall buttons are shown one at a time, each with its tip text.
     * Clicking selectnone ticks every row and clicking selectall clears every tick; each click
     * then swaps which pair is visible.
     */
    private RadioButton load_edit_photo_selectnone;
    private RadioButton load_edit_photo_selectall;
    private RadioButton load_edit_photo_delete;
    private TextView   load_edit_photo_selectnone_tip;
    private TextView   load_edit_photo_selectall_tip;
    private ListView   photoListView;
    /**
     * File names shown, one per row. Row positions in both maps index into this list, and the list
     * is only rebuilt after both maps are cleared.
     */
    private List<String> list;
    /**
     * Overwritten by each convert call, so it only ever holds the URL of the row bound most
     * recently.
     */
    private String thumbnail_url;
    /**
     * Per-row tick state: true means ticked and false means unticked by hand. convert treats an
     * absent entry like false.
     */
    private HashMap<Integer, Boolean> stateMap;
    /**
     * Holds ticked rows only, each mapped to its own position. Its size drives the empty checks
     * and the countdown in the delete handler.
     */
    private HashMap<Integer, Integer> selectMap;
    private CommonAdapter adapter;
    private NormalDialog dialog;
    private String[]     mStringBts;
    private KProgressHUD kProgressHUD;
    /**
     * Number of selectMap entries still to process in the current delete pass; the list is rebuilt
     * when it reaches zero.
     */
    int surplusCount = 0;
    
    @Override
    protected int setViewId() {
        return R.layout.load_edit_photo_list;
    }

    @Override
    protected void findView(View v) {
        load_edit_photo_selectnone = (RadioButton) v.findViewById(R.id.load_edit_photo_selectnone);
        load_edit_photo_selectall = (RadioButton) v.findViewById(R.id.load_edit_photo_selectall);
        load_edit_photo_delete = (RadioButton) v.findViewById(R.id.load_edit_photo_delete);
        photoListView = (ListView) v.findViewById(R.id.load_edit_photo_list);
        load_edit_photo_selectnone_tip = (TextView) v.findViewById(R.id.load_edit_photo_selectnone_tip);
        load_edit_photo_selectall_tip = (TextView) v.findViewById(R.id.load_edit_photo_selectall_tip);
    }

    @Override
    protected void init() {
        // Labels from R.string.queding and R.string.quxiao for the two dialog buttons, in that
        // order; showTipDialog hands the whole array to btnText.
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        stateMap = new HashMap<Integer, Boolean>();
        selectMap = new HashMap<Integer, Integer>();

        //判断是否存在文件夹，若不存在则创建
        File dir = new File(BitmapUtils.getSDPath()+"/DVRphoto");
        // mkdirs also creates any missing parent folders. If the folder still cannot be read,
        // getFileName leaves the list empty.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        //获取文件夹下的文件列表
        getFileName();

        // The adapter receives list here. convert reads the field list by position rather than
        // using its item argument.
        adapter = new CommonAdapter<String>(getActivity(),list,R.layout.load_edit_photo_item) {
            @Override
            public void convert(ViewHolder holder, final int position, String item) {
                holder.setText(R.id.load_edit_photo_name,list.get(position));
                File file = new File(BitmapUtils.getSDPath()+"/DVRphoto/"+list.get(position));
                String fileSize;
                // The size text divides by 1024 at each step and keeps two decimals. For example,
                // 1536 bytes gives 1536/1024 = 1.5, shown as "1.50KB", and 3145728 bytes gives
                // "3.00MB"; sizes under 1024 carry the BT suffix.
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
                holder.setText(R.id.load_edit_photo_size,fileSize);

                // The thumbnail is fetched over HTTP by file name from a fixed remote PHOTO path,
                // not read from the local file; the query string never changes.
                thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/"+list.get(position)+"?custom=1&cmd=4001";

                holder.setImageByUrl(R.id.load_edit_photo_img,thumbnail_url,getActivity());

                final ImageView load_edit_photo_select = (ImageView) holder.getView(R.id.load_edit_photo_select);
                final ImageView load_edit_photo_unselect = (ImageView) holder.getView(R.id.load_edit_photo_unselect);

                RelativeLayout load_edit_photo_select_layout = (RelativeLayout) holder.getView(R.id.load_edit_photo_select_layout);

                // Toggles by the current icon: a hidden tick icon means the row is unticked. The
                // listener captures this bind's position, and each bind sets a new listener on the
                // recycled view.
                load_edit_photo_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (load_edit_photo_select.getVisibility() == View.GONE){
                            load_edit_photo_select.setVisibility(View.VISIBLE);
                            load_edit_photo_unselect.setVisibility(View.GONE);
                            selectMap.put(position,position);
                            stateMap.put(position,true);
                        }else {
                            load_edit_photo_select.setVisibility(View.GONE);
                            load_edit_photo_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position,false);
                            // Unticking the last ticked row brings back the selectnone pair, so
                            // the bulk button again offers to tick all.
                            if (selectMap.size() == 0){
                                load_edit_photo_selectall.setVisibility(View.GONE);
                                load_edit_photo_selectall_tip.setVisibility(View.GONE);
                                load_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                load_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // Row views are recycled, so every bind sets both icons from stateMap instead of
                // keeping what the view showed for its previous row.
                if (stateMap.get(position) != null) {
                    if (stateMap.get(position)) {
                        load_edit_photo_select.setVisibility(View.VISIBLE);
                        load_edit_photo_unselect.setVisibility(View.GONE);
                    }else {
                        load_edit_photo_select.setVisibility(View.GONE);
                        load_edit_photo_unselect.setVisibility(View.VISIBLE);
                    }

                }else {
                    load_edit_photo_select.setVisibility(View.GONE);
                    load_edit_photo_unselect.setVisibility(View.VISIBLE);
                }

            }
        };

        photoListView.setAdapter(adapter);
    }

    /**
     * Keeps names that contain "JPG" anywhere, case-sensitive, so "a.jpg" is skipped. No sorting
     * is done; the order is whatever File.list returns.
     */
    private void getFileName() {
        String[] path = new File(BitmapUtils.getSDPath()+"/DVRphoto").list();
        list = new ArrayList<String>();
        // list() returns null when the folder cannot be read; the list then stays empty.
        for (int i = 0; path != null && i < path.length; i++){
            if (path[i].contains("JPG")){
                list.add(path[i]);
            }
        }
    }

    /**
     * Builds a new NormalDialog on each call and stores it in dialog, where the delete handler
     * attaches its button callbacks after the dialog is shown. Touching outside the dialog does
     * not close it.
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
     * Replaces kProgressHUD with a new spinning, cancellable HUD. The delete handler dismisses it
     * after the last selected entry is processed.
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

        load_edit_photo_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticks every position from 0 to list.size()-1; for example, 3 files give keys 0,
                // 1 and 2 in both maps. With an empty list nothing is ticked, but the buttons
                // still swap.
                for (int i = 0; i < list.size(); i++) {
                    selectMap.put(i,i);
                    stateMap.put(i,true);
                }
                adapter.notifyDataSetChanged();
                load_edit_photo_selectall.setVisibility(View.VISIBLE);
                load_edit_photo_selectall_tip.setVisibility(View.VISIBLE);
                load_edit_photo_selectnone.setVisibility(View.GONE);
                load_edit_photo_selectnone_tip.setVisibility(View.GONE);
            }
        });

        load_edit_photo_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing stateMap, rather than setting each entry to false, lets every row fall
                // back to the unticked default in convert.
                selectMap.clear();
                stateMap.clear();
                adapter.notifyDataSetChanged();
                load_edit_photo_selectall.setVisibility(View.GONE);
                load_edit_photo_selectall_tip.setVisibility(View.GONE);
                load_edit_photo_selectnone.setVisibility(View.VISIBLE);
                load_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
            }
        });

        load_edit_photo_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, only a toast is shown and no dialog opens.
                if (!selectMap.isEmpty()){
                    showTipDialog(getString(R.string.isDeleteSelecte));
                    dialog.setOnBtnClickL(
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    dialog.dismiss();
                                    // Counts down once per entry, so the list refresh runs only
                                    // after the last selected entry is handled.
                                    surplusCount = selectMap.size();
                                    showProgress(getString(R.string.deleteNow));
                                    Iterator iterator = selectMap.entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                int value = (int) entry.getValue();
                                                // Each value equals its key, a row position, so it
                                                // looks up the name in list, which stays unchanged
                                                // until the count reaches zero.
                                                String fileName = list.get(value);
                                                File file = new File(BitmapUtils.getSDPath()+"/DVRphoto/"+fileName);
                                                // Only regular files are deleted. A directory entry
                                                // is skipped but still counted toward zero.
                                                if (file.isFile())
                                                    file.delete();
                                                file.exists();
                                                surplusCount = surplusCount - 1;
                                                if (surplusCount == 0){
                                                    // Every lookup is done by this point, so list and
                                                    // both maps are reset and the names are read again
                                                    // from the folder.
                                                    list.clear();
                                                    selectMap.clear();
                                                    stateMap.clear();
                                                    // The rebuilt list keeps the names with "JPG", as
                                                    // getFileName does, less those containing "temp".
                                                    String[] path = new File(BitmapUtils.getSDPath() + "/DVRphoto").list();
                                                    for (int i = 0; path != null && i < path.length; i++){
                                                        if (path[i].contains("temp"))
                                                            continue;
                                                        if (!path[i].contains("JPG"))
                                                            continue;
                                                        list.add(path[i]);
                                                    }

                                                    // The HUD is dismissed and the success toast shown
                                                    // only here, once the loop has processed every
                                                    // selected entry.
                                                    adapter.notifyDataSetChanged();
                                                    kProgressHUD.dismiss();

                                                    // No row is ticked any more, so the selectnone pair
                                                    // is shown again.
                                                    load_edit_photo_selectall.setVisibility(View.GONE);
                                                    load_edit_photo_selectall_tip.setVisibility(View.GONE);
                                                    load_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                                    load_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);

                                                    Toast.makeText(getActivity(),R.string.deleteSuccess,Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                }
                            },
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    // Cancel only closes the dialog and leaves the selection as it
                                    // was.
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
     * Nothing to load here; the list is built in init.
     */
    @Override
    protected void loadData() {

    }
}
