/*
 * Lists the JPG photos in the DVRphoto folder under BitmapUtils.getSDPath() and lets the user open
 * or share them. init creates the empty list and the folder. Each onResume empties the list,
 * refills it through getFileName and builds a fresh adapter over it. Each row takes its size from
 * the local file but its thumbnail from a remote HTTP address built from the same name. A tap
 * hands the whole name list and the tapped index to Phone_PhotoPlay, and a long press shares that
 * one file.
 */
package com.alririx.xin_ke_dvr.module.load_files.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseFragment;
import com.alririx.xin_ke_dvr.common.adapter.CommonAdapter;
import com.alririx.xin_ke_dvr.common.adapter.ViewHolder;
import com.alririx.xin_ke_dvr.common.utils.BitmapUtils;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Phone_PhotoList extends BaseFragment {

    /**
     * Holds bare file names, not paths. The adapter, both click handlers and the viewer index into
     * it by position, so its order is the order shown.
     */
    private List<String> list;
    private CommonAdapter adapter;
    private ListView photoListView;
    private String thumbnail_url;

    @Override
    protected int setViewId() {
        return R.layout.phone_photo_layout;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void findView(View view) {
        photoListView = (ListView) view.findViewById(R.id.phone_photo_list);
    }

    @Override
    protected void init() {
        list = new ArrayList<>();
        File directory = new File(BitmapUtils.getSDPath() + "/DVRphoto");
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /*初始化适配器*/
    private void setAdapter() {
        adapter = new CommonAdapter(getActivity(), list, R.layout.phone_photo_item) {
            @Override
            public void convert(ViewHolder holder, int position, Object item) {
                holder.setText(R.id.phone_photo_name, list.get(position));
                File file = new File(BitmapUtils.getSDPath() + "/DVRphoto/" + list.get(position));
                String fileSize = "";
                if (file.exists() && file.isFile()) {
                    long length = file.length();
                    DecimalFormat df = new DecimalFormat("#.00");
                    // The thresholds are powers of 1024. For example, 1536 bytes fails the first
                    // test and passes the second, giving 1536 / 1024 = 1.5, formatted as "1.50KB".
                    // The pattern "#.00" prints two decimals with no leading zero, so an empty
                    // file shows ".00BT".
                    if (length < 1024) {
                        fileSize = df.format((double) length) + "BT";
                    } else if (length < 1048576) {
                        fileSize = df.format((double) length / 1024) + "KB";
                    } else if (length < 1073741824) {
                        fileSize = df.format((double) length / 1048576) + "MB";
                    } else {
                        fileSize = df.format((double) length / 1073741824) + "GB";
                    }
                } else if (file.exists() && file.isDirectory()) {
                    fileSize = "";
                } else {
                    fileSize = "0BT";
                }
                holder.setText(R.id.phone_photo_size, fileSize);
                /*拼接缩略图地址*/
                thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/"+ list.get(position) + "?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.phone_photo_img, thumbnail_url, getActivity());
            }
        };
        photoListView.setAdapter(adapter);
    }

    /*获取.JPG文件*/
    private void getFileName() {
        File directory = new File(BitmapUtils.getSDPath() + "/DVRphoto");
        // list() returns null when the folder is missing or unreadable; the early return then
        // leaves the list empty.
        String[] fileNames = directory.list();
        if (fileNames == null) {
            return;
        }
        for (int i = 0; i < fileNames.length; i++) {
            // This is a case-sensitive substring test anywhere in the name, so "IMG.jpg" is
            // skipped. Names keep the order that list() returns.
            if (fileNames[i].contains("JPG")) {
                list.add(fileNames[i]);
            }
        }
    }

    @Override
    protected void initEvents() {
        /*点击查看大图*/
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                // ArrayList is Serializable, so the list travels in the intent. The viewer reads
                // it back under the same key and opens at this position.
                intent.putExtra("photo_list", (Serializable) list);
                intent.putExtra("photo_position", position);
                startActivity(intent);
            }
        });

        /*长按分享*/
        photoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                share_intent.setType("image/*");//设置分享内容的类型
                // The file goes as a content Uri of the app's FileProvider, which the receiver may read.
                share_intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.alririx.xin_ke_dvr.fileprovider", new File(BitmapUtils.getSDPath() + "/DVRphoto/" + list.get(position))));
                share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //创建分享的Dialog
                share_intent = Intent.createChooser(share_intent, "分享到");
                getActivity().startActivity(share_intent);
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps repeated resumes from appending duplicates. The adapter is built
        // after the scan, so it starts with the filled list.
        list.clear();
        getFileName();
        setAdapter();
    }

}
