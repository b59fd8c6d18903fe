package com.alririx.xin_ke_dvr.module.dvr_files_edit;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.VideoListInfo;

import org.videolan.libvlc.VLCApplication;

/**
 * DvrEditVideoList for the recorder's photos (VLCApplication.dvrPhotoList), downloaded into the
 * phone's DVRphoto folder. The list is loaded here when PhotoList has not loaded it since the file
 * manager opened.
 */
public class DvrEditPhotoList extends DvrEditVideoList {

    public DvrEditPhotoList() {
        super(VLCApplication.dvrPhotoList, "PHOTO", "DVRphoto");
    }

    @Override
    protected void loadData() {
        // "on" means PhotoList already filled the shared photo list, so asking the recorder again
        // would only repeat it.
        if (PreferenceUtil.getString("isClickPhoto", "off").equals("on")) {
            return;
        }
        showProgress(getString(R.string.nowGetData));
        VLCApplication.queue.add(new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3015",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        VideoListInfo.fill(response, true, files);
                        // Set only after a good reply, so a failed load is tried again on the next
                        // visit.
                        PreferenceUtil.commitString("isClickPhoto", "on");
                        kProgressHUD.dismiss();
                        // Redraw after the fill so the rows show the new entries.
                        refresh();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        // The user may have left the screen meanwhile; the fragment then has no activity.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
                    }
                }));
    }
}
