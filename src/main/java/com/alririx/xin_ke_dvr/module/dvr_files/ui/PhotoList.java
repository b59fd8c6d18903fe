/*
 * Fragment that fetches the recorder's file list with cmd 3015 and shows its photos. init empties
 * the shared VLCApplication.dvrPhotoList and binds the adapter to it. The reply in loadData
 * refills that list, marks it loaded in the isClickPhoto setting and refreshes the rows. A tap
 * sends every listed name and the tapped position to Phone_PhotoPlay. onResume redraws the rows in
 * case another screen changed the list.
 */
package com.alririx.xin_ke_dvr.module.dvr_files.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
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
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.VideoListInfo;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.VideoListInfo.LISTBean.ALLFileBean.FileBean;
import com.alririx.xin_ke_dvr.module.load_files.ui.Phone_PhotoPlay;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.videolan.libvlc.VLCApplication;

/**
 * Fragment listing the recorder's photos (the JPGs of cmd 3015) in VLCApplication.dvrPhotoList; a
 * tap shows the photo from the recorder in Phone_PhotoPlay.
 */
public class PhotoList extends BaseFragment {

    private ListView photoListView;
    private CommonAdapter adapter;
    private KProgressHUD kProgressHUD;

    @Override
    protected void findView(View view) {
        photoListView = view.findViewById(R.id.photo_list);
    }

    @Override
    protected void init() {
        // The HUD stays until the reply or the error handler dismisses it; the user can also
        // cancel it.
        showProgress(getResources().getString(R.string.nowGetData));
        // Emptied before binding, so stale photos do not show while the request runs.
        VLCApplication.dvrPhotoList.clear();
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrPhotoList, R.layout.dvr_file_item) {
            @Override
            public void convert(ViewHolder h, int position, Object item) {
                FileBean file = (FileBean) item;
                // Thumbnails come from the PHOTO folder with cmd 4001.
                h.setImageByUrl(R.id.dvr_file_img, "http://192.168.1.254/CARDV/PHOTO/" + file.getNAME() + "?custom=1&cmd=4001", getActivity());
                h.setText(R.id.dvr_file_name, file.getNAME());
                // Same size arithmetic as the locked list: SIZE 3,000,000 gives 2929 KB by integer
                // division, then 2.8603515625, shown as 2.86MB.
                double sizeMB = (double) (file.getSIZE() / 1024) / 1024;
                h.setText(R.id.dvr_file_size, new BigDecimal(sizeMB).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "MB");
            }
        };
        // The adapter holds dvrPhotoList itself, so changes to that list show after
        // notifyDataSetChanged.
        photoListView.setAdapter(adapter);
    }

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
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Names are rebuilt on each tap from the current list and in its order, so
                // position points at the same photo in both.
                ArrayList<String> names = new ArrayList<>();
                for (Object file : VLCApplication.dvrPhotoList) {
                    names.add(((FileBean) file).getNAME());
                }
                // tag 1 makes the viewer load the photos from the recorder.
                Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                intent.putExtra("photo_list", names);
                intent.putExtra("photo_position", position);
                intent.putExtra("tag", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // DvrEditPhotoList deletes from the shared list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        // Same request as LockVideoList's; the reply lists videos and photos together, and fill
        // filters them.
        StringRequest fileInfoRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3015",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // true keeps only names containing JPG or jpg.
                        VideoListInfo.fill(response, true, VLCApplication.dvrPhotoList);
                        // Tells DvrEditPhotoList that the list is loaded; FilesManager resets it.
                        PreferenceUtil.commitString("isClickPhoto", "on");
                        kProgressHUD.dismiss();
                        // Redraws the rows from the refilled shared list.
                        adapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismissed first, so the HUD does not stay on screen after a failure.
                        kProgressHUD.dismiss();
                        // The user may have left the screen meanwhile; the fragment then has no activity.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(fileInfoRequest);
    }

    @Override
    protected int setViewId() {
        return R.layout.photo_list_layout;
    }
}
