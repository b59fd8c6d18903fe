/*
 * Lists the video files in the DVRvideo folder under BitmapUtils.getSDPath() and lets the user
 * play or share them. init selects the IJK player core, creates the empty list and makes the
 * folder. Every onResume clears the list, rescans the folder with getFileName and builds a new
 * adapter. Each row shows the name, a size read from the local file and a thumbnail fetched from a
 * remote HTTP address built from the same name. A tap opens PlayerActivity with that file name,
 * and a long press shares the file through the app's FileProvider.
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
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/*********************************************************************************************************************************************************
 * <p>
 *
 * 文件名称  Phone_VideoList
 * <p>
 * 描述      本地视频列表
 * <p>
 ********************************************************************************************************************************************************/
public class Phone_VideoList extends BaseFragment {

    /**
     * Holds bare file names. The folder path is added again wherever a File or URL is built, and
     * list positions match the rows in the view.
     */
    private List<String> list;
    private CommonAdapter adapter;
    private ListView videoListView;
    private String thumbnail_url;

    @Override
    protected int setViewId() {
        return R.layout.phone_video_layout;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void findView(View view) {
        videoListView = (ListView) view.findViewById(R.id.phone_video_list);
    }

    @Override
    protected void init() {
        // The player core is set on the library's static PlayerFactory before any playback starts
        // from this screen.
        PlayerFactory.setPlayManager(IjkPlayerManager.class);//使用IJK内核
        list = new ArrayList<>();
        File directory = new File(BitmapUtils.getSDPath() + "/DVRvideo");
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /*初始化适配器*/
    private void setAdapter() {
        adapter = new CommonAdapter(getActivity(), list, R.layout.phone_video_item) {
            @Override
            public void convert(ViewHolder holder, int position, Object item) {
                holder.setText(R.id.phone_video_name, list.get(position));
                File file = new File(BitmapUtils.getSDPath() + "/DVRvideo/" + list.get(position));
                String fileSize = "";
                if (file.exists() && file.isFile()) {
                    long length = file.length();
                    DecimalFormat df = new DecimalFormat("#.00");
                    // Each step divides by the next power of 1024. For example, a 5242880-byte
                    // clip is at least 1048576 and below 1073741824, so it shows 5242880 / 1048576
                    // = 5, printed as "5.00MB".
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
                holder.setText(R.id.phone_video_size, fileSize);
                /*拼接缩略图地址*/
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/" + list.get(position) + "?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.phone_video_img, thumbnail_url, getActivity());
            }
        };
        videoListView.setAdapter(adapter);
    }

    /*获取.MOV,.MP4或.TS文件*/
    private void getFileName() {
        File directory = new File(BitmapUtils.getSDPath() + "/DVRvideo");
        String[] fileNames = directory.list();
        if (fileNames == null) {
            return;
        }
        for (int i = 0; i < fileNames.length; i++) {
            // These are case-sensitive substring tests, not extension checks. "CLIP.MP4" and
            // "A.TS" are listed, while "clip.mp4" is not.
            if (fileNames[i].contains("MOV") || fileNames[i].contains("MP4") || fileNames[i].contains("TS")) {
                list.add(fileNames[i]);
            }
        }
    }


    @Override
    protected void initEvents() {
        /*点击播放本地视频*/
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                // Only the single file name is passed, with a "phone" flag of 1. The player gets
                // no list to step through, unlike the photo viewer.
                intent.putExtra("phone", 1);
                intent.putExtra("video_play", list.get(position));
                startActivity(intent);
            }
        });

        /*长按分享*/
        videoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                share_intent.setType("video/*");//设置分享内容的类型
                // The file goes as a content Uri of the app's FileProvider, which the receiver may read.
                share_intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.alririx.xin_ke_dvr.fileprovider", new File(BitmapUtils.getSDPath() + "/DVRvideo/" + list.get(position))));
                share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //创建分享的Dialog
                share_intent = Intent.createChooser(share_intent, "分享到");
                getActivity().startActivity(share_intent);
                // Returning true consumes the long press, so the item click does not also start
                // playback.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing before the scan keeps repeated resumes from doubling entries. Building the
        // adapter afterwards hands it the filled list, which init must already have created.
        list.clear();
        getFileName();
        setAdapter();
    }
}
