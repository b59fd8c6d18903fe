/*
 * Screen listing the recorder's locked videos. init empties the shared
 * VLCApplication.lockVideoList and binds an adapter to it. loadData sends cmd 3015 through the
 * app's Volley queue, and the reply handler refills that same list with locked videos and
 * refreshes the rows. A tap asks for confirmation in a two-button dialog, then opens
 * PlayerActivity on the file's recorder URL. editLockVideo and closeLockVideoList take a View, the
 * signature of a layout onClick handler.
 */
package com.alririx.xin_ke_dvr.module.dvr_files.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.adapter.CommonAdapter;
import com.alririx.xin_ke_dvr.common.adapter.ViewHolder;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.VideoListInfo;
import com.alririx.xin_ke_dvr.module.dvr_files.bean.VideoListInfo.LISTBean.ALLFileBean.FileBean;
import com.alririx.xin_ke_dvr.module.load_files.ui.PlayerActivity;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.math.BigDecimal;

import org.videolan.libvlc.VLCApplication;

/**
 * The recorder's locked (RO) videos from cmd 3015, kept in VLCApplication.lockVideoList for
 * LockVideoEdit; a tap plays the video online.
 */
public class LockVideoList extends BaseActivity {

    private ListView lockVideoListView;
    private CommonAdapter adapter;
    private KProgressHUD kProgressHUD;
    private NormalDialog dialog;
    private String[] mStringBts;

    @Override
    protected int setViewId() {
        return R.layout.lock_video_list;
    }

    @Override
    protected void findView() {
        lockVideoListView = (ListView) findViewById(R.id.lock_video_list);
    }

    @Override
    protected void init() {
        // Labels for the dialog's two buttons, matched in order to the two listeners passed to
        // setOnBtnClickL.
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};
        // The HUD stays until the reply or the error handler dismisses it; the user can also
        // cancel it.
        showProgress(getString(R.string.nowGetData));
        // Cleared before the adapter is bound, so rows from an earlier visit do not show while the
        // request runs.
        VLCApplication.lockVideoList.clear();
        adapter = new CommonAdapter(this, VLCApplication.lockVideoList, R.layout.dvr_file_item) {
            @Override
            public void convert(ViewHolder h, int position, Object item) {
                FileBean file = (FileBean) item;
                // Thumbnail fetched from the MOVIE/RO path with cmd 4001, whatever getWifiFamily
                // returns.
                h.setImageByUrl(R.id.dvr_file_img, "http://192.168.1.254/CARDV/MOVIE/RO/" + file.getNAME() + "?custom=1&cmd=4001", LockVideoList.this);
                h.setText(R.id.dvr_file_name, file.getNAME());
                // Integer division drops the bytes below a whole KB before the double division:
                // SIZE 1,500,000 gives 1464 KB, then 1.4296875 MB.
                double sizeMB = (double) (file.getSIZE() / 1024) / 1024;
                // Rounded half-up to two places, so 1.4296875 shows as 1.43MB; doubleValue drops
                // trailing zeros, so 5.50 shows as 5.5MB.
                h.setText(R.id.dvr_file_size, new BigDecimal(sizeMB).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "MB");
            }
        };
        lockVideoListView.setAdapter(adapter);
    }

    private void showProgress(String label) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    private void showTipDialog(String content) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true).cornerRadius(5).content(content).contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f).widthScale(0.85f).btnText(mStringBts).show();
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initEvents() {
        lockVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read now, while position matches the list, and final so the button listener can
                // use it.
                final String name = ((FileBean) VLCApplication.lockVideoList.get(position)).getNAME();
                showTipDialog(getString(R.string.lookVideoOnLine));
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        // The same recorder path as LockVideoEdit's download.
                        String dir = VLCApplication.getWifiFamily() == 1 ? "http://192.168.1.254/CARDV/RO/" : "http://192.168.1.254/CARDV/MOVIE/RO/";
                        Intent intent = new Intent(LockVideoList.this, PlayerActivity.class);
                        intent.putExtra("file_name", name);
                        intent.putExtra("video_play", dir + name);
                        intent.putExtra("phone", 0);
                        startActivity(intent);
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

    @Override
    protected void loadData() {
        // Volley calls either listener on the main thread, so both may touch the list, adapter and
        // HUD directly.
        StringRequest fileInfoRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3015",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // false picks the locked videos. fill clears the list first, so a repeated
                        // reply does not duplicate rows.
                        VideoListInfo.fill(response, false, VLCApplication.lockVideoList);
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list stays as init left it, empty.
                        kProgressHUD.dismiss();
                        Toast.makeText(LockVideoList.this, R.string.getDataFail, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(fileInfoRequest);
    }

    /**
     * LockVideoEdit works on the same shared list this screen fills.
     */
    public void editLockVideo(View view) {
        startActivity(new Intent(this, LockVideoEdit.class));
    }

    public void closeLockVideoList(View view) {
        finish();
    }
}
