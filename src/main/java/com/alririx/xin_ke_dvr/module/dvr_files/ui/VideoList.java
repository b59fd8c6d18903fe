/*
 * Fetches a file listing from a fixed HTTP endpoint, converts its XML to JSON, and fills the
 * shared VLCApplication.dvrVideoList with the entries whose path does not contain "RO" and whose
 * name does not contain JPG or jpg. init clears that list, adds a header row, binds the adapter
 * and shows a progress HUD that the response or error callback of loadData dismisses. The adapter
 * and the click listener both read the shared list and cast its items according to
 * VLCApplication.noOneFile, which loadData sets to match the JSON shape, so the flag and the list
 * contents must always agree. Tapping the header opens LockVideoList; tapping a file row asks for
 * confirmation and then starts PlayerActivity with that file's name.
 */
package com.alririx.xin_ke_dvr.module.dvr_files.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.OneVideoListInfo;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.VideoListInfo;
import com.alririx.xin_ke_dvr.module.load_files.ui.PlayerActivity;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

public class VideoList extends BaseFragment {

    private ListView videoListView;

    /**
     * Scratch values that convert overwrites for every row it draws, so they only hold meaning
     * during a single convert call.
     */
    private int size;
    private String videoName;
    private String thumbnail_url;
    /**
     * Name of the most recently tapped file, read later by the confirm button of the dialog, so it
     * must be set before showTipDialog is called.
     */
    private String name;

    private CommonAdapter adapter;
    private NormalDialog dialog;
    private String[] mStringBts;
    /**
     * Cast targets for list items; only the pair matching the current noOneFile value is ever
     * filled.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean listFileBean;
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneListFileBean;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean;
    private KProgressHUD kProgressHUD;
    private LinearLayout dvrVideoHeader;

    @Override
    protected void findView(View view) {
        videoListView = view.findViewById(R.id.video_list);
    }

    @Override
    protected void init() {
        // Makes IjkPlayerManager the global playback engine of the player library before any
        // PlayerActivity is started from this screen.
        PlayerFactory.setPlayManager(IjkPlayerManager.class);
        showProgress(getResources().getString(R.string.nowGetData));
        //避免多次重复添加
        VLCApplication.dvrVideoList.clear();

        // Confirm label first, cancel label second; initEvents passes its two button listeners in
        // the same order.
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};
        // The header takes adapter position 0, so every file row reaches onItemClick with its
        // position shifted up by one.
        dvrVideoHeader = (LinearLayout) View.inflate(getContext(), R.layout.dvr_video_list_header, null);
        videoListView.addHeaderView(dvrVideoHeader);
        // The adapter holds the shared list itself, so calling notifyDataSetChanged after loadData
        // appends to it is enough to redraw the rows.
        adapter = new CommonAdapter(getActivity(),VLCApplication.dvrVideoList,R.layout.video_item) {
            @Override
            public void convert(ViewHolder h, int position, Object item) {
                // The cast must match the bean type loadData stored; if the flag disagrees with
                // the list items, this throws ClassCastException.
                if (VLCApplication.noOneFile) {
                    listFileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(position);
                    videoName = listFileBean.getNAME();
                    size = listFileBean.getSIZE();
                } else {
                    oneListFileBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(position);
                    videoName = oneListFileBean.getNAME();
                    size = oneListFileBean.getSIZE();
                }
                // The image address is built from the file name alone, so a name with characters
                // that are not valid in a URL reaches the request unchanged.
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/" + videoName + "?custom=1&cmd=4001";
                h.setImageByUrl(R.id.video_img, thumbnail_url, getActivity());
                h.setText(R.id.video_name, videoName);

                // Integer division runs first, then the double division; for size 5000000:
                // 5000000/1024 = 4882, 4882/1024 = 4.767578125, rounded half-up to 4.77, shown as
                // "4.77MB". A size under 1024 bytes shows "0.0MB", and doubleValue drops trailing
                // zeros, so 4.80 shows as "4.8MB".
                double sizeMB = (double) (size / 1024) / 1024;
                h.setText(R.id.video_size, new BigDecimal(sizeMB).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "MB");
            }
        };
        videoListView.setAdapter(adapter);
    }

    /**
     * Builds a fresh dialog each call and replaces the dialog field, so callers attach button
     * listeners to dialog only after this returns.
     */
    private void showTipDialog(String title) {
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)//
                .cornerRadius(5)//
                .content(title)//
                .contentGravity(Gravity.CENTER)//
                .btnTextSize(15.5f, 15.5f)//
                .widthScale(0.85f)//
                .btnText(mStringBts)//
                .show();
        // Tapping outside does not close the dialog; only its buttons or the back key do.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Cancellable, so the back key can hide the HUD before the request finishes; the later dismiss
     * call in loadData then runs on a HUD that is already closed.
     */
    private void showProgress(String label) {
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
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header added in init, not a file.
                if (position == 0){
                    Intent intent = new Intent(getContext(),LockVideoList.class);
                    startActivity(intent);
                }else{
                    int realPosition = position-1;
                    if (VLCApplication.noOneFile) {
                        fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(realPosition);
                        name = fileBean.getNAME();
                    } else {
                        oneFileBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(realPosition);
                        name = oneFileBean.getNAME();
                    }
                    // The first listener belongs to the first label in mStringBts (confirm), the
                    // second to cancel.
                    showTipDialog(getString(R.string.lookVideoOnLine));
                    dialog.setOnBtnClickL(
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(),PlayerActivity.class);
                                    // The same name is passed under two extra keys, together with
                                    // phone set to 0.
                                    intent.putExtra("file_name",name);
                                    intent.putExtra("video_play",name);
                                    intent.putExtra("phone",0);
                                    startActivity(intent);
                                }
                            },
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    dialog.dismiss();
                                }
                            }
                    );

                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current contents of the shared list each time the fragment
        // comes back to the foreground.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        // The response arrives as XML text and is turned into JSON before Gson parses it.
        StringRequest fileInfoRequest = new StringRequest(
                Request.Method.GET,
                "http://192.168.1.254/?custom=1&cmd=3015",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String json = XmlToJson.convertXml2Json(response.toString()).toString();
                        // A plain substring test over the whole JSON text; if none of these appear
                        // anywhere, nothing is parsed, the list stays empty, and the HUD is still
                        // dismissed below.
                        if (json.contains("MOV") || json.contains("mov") || json.contains("MP4") || json.contains("TS")) {
                            // When ALLFile is a JSON array of objects with a File key, the text
                            // contains this substring and the list model is used; otherwise
                            // ALLFile is read as a single object with OneVideoListInfo.
                            if (json.contains("[{\"File\"")) {
                                VLCApplication.noOneFile = true;
                                Gson gson = new Gson();
                                VideoListInfo videoListInfo = gson.fromJson(json, VideoListInfo.class);
                                List<VideoListInfo.LISTBean.ALLFileBean> allFile = videoListInfo.getLIST().getALLFile();
                                for (int i = 0; i < allFile.size(); i++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean file = allFile.get(i).getFile();
                                    String name = file.getNAME();
                                    // Both tests are case-sensitive and match anywhere in the
                                    // string, so any path with "RO" in it is skipped, not only a
                                    // folder of that exact name.
                                    boolean isLockVideo = file.getFPATH().contains("RO");
                                    boolean isImage = name.contains("JPG") || name.contains("jpg");
                                    if (!(isLockVideo || isImage)){
                                        VLCApplication.dvrVideoList.add(file);
                                    }
                                }
                                // Reverses the whole shared list, so rows show in the opposite
                                // order to the response.
                                Collections.reverse(VLCApplication.dvrVideoList);
                            } else {
                                VLCApplication.noOneFile = false;
                                Gson gson = new Gson();
                                OneVideoListInfo videoListInfo = gson.fromJson(json, OneVideoListInfo.class);
                                OneVideoListInfo.LISTBean.ALLFileBean.FileBean file = videoListInfo.getLIST().getALLFile().getFile();
                                String name = file.getNAME();
                                boolean isLockVideo = file.getFPATH().contains("RO");
                                boolean isImage = name.contains("JPG") || name.contains("jpg");
                                if (!(isLockVideo || isImage)){
                                    VLCApplication.dvrVideoList.add(file);
                                }
                            }
                        }
                        // Runs for every response, whichever branch ran above or none.
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                        // The user may have left the screen meanwhile; the fragment then has no activity.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(),R.string.getDataFail, Toast.LENGTH_SHORT).show();
                    }
                });
        // Volley runs the request off the main thread and delivers both callbacks on the main
        // thread, so they may touch the views directly.
        VLCApplication.queue.add(fileInfoRequest);
    }

    @Override
    protected int setViewId() {
        return R.layout.video_list_layout;
    }
}
