/*
 * Hosts two tabs, video and photo, that swap a DvrEditVideoList or DvrEditPhotoList fragment
 * inside R.id.dvr_edit_layout. Each tab handler creates its fragment once, caches it in
 * fragmentMap under the tab view's id, and on later taps hides the fragment in lastFragment and
 * shows the cached one, so fragment instances are kept rather than replaced. Switching is refused
 * while the "isDownload" preference is true; init resets it to false when the screen opens.
 * initEvents ends by clicking the tab named by the "userSelect" preference, so the first fragment
 * is created along the same path as a user tap.
 */
package com.alririx.xin_ke_dvr.module.dvr_files_edit;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.base.BaseFragment;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;

import java.util.HashMap;

public class DvrFilesEdit extends BaseActivity {

    private TextView dvr_edit_photo;
    private TextView dvr_edit_video;
    private View dvr_edit_video_line;
    private View dvr_edit_photo_line;
    private FragmentManager v4FragmentManager;
    /**
     * Keys are boxed view ids of the two tabs; values are the fragments created for them.
     */
    private HashMap<Object,Object> fragmentMap;
    /**
     * The fragment currently shown; null until the first tab click, so nothing is hidden on that
     * first click.
     */
    private BaseFragment lastFragment;

    @Override
    protected void findView() {
        dvr_edit_video = findViewById(R.id.dvr_edit_video);
        dvr_edit_photo = findViewById(R.id.dvr_edit_photo);
        dvr_edit_video_line = findViewById(R.id.dvr_edit_video_line);
        dvr_edit_photo_line = findViewById(R.id.dvr_edit_photo_line);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void init() {
        // Clears any true value left stored earlier, which would otherwise block both tabs from
        // the start.
        PreferenceUtil.commitBoolean("isDownload", false);
        v4FragmentManager = getSupportFragmentManager();
        fragmentMap = new HashMap<>();
    }

    @Override
    protected void initEvents() {
        dvr_edit_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isDownload = PreferenceUtil.getBoolean("isDownload", false);
                if (isDownload){
                    Toast.makeText(DvrFilesEdit.this,R.string.pleaseCancelDownload,Toast.LENGTH_SHORT).show();
                }else{
                    // Highlights this tab first; the other tab is set back to its plain colours
                    // after the commit below.
                    dvr_edit_video.setTextColor(getResources().getColor(R.color.switch_color));
                    dvr_edit_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
                    BaseFragment baseFragment = null;
                    FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();
                    // A cached fragment is shown again instead of being added a second time to the
                    // container.
                    if (fragmentMap.containsKey(v.getId())) {
                        if (lastFragment != null) {
                            fragmentTransaction.hide(lastFragment);
                        }
                        BaseFragment cachedFragment = (BaseFragment) fragmentMap.get(v.getId());
                        lastFragment = cachedFragment;
                        fragmentTransaction.show(cachedFragment);
                    } else {
                        // Here v is always the video tab, so only the first case runs; the same
                        // switch appears in the photo handler.
                        switch (v.getId()) {
                            case R.id.dvr_edit_video:
                                baseFragment = new DvrEditVideoList();
                                break;
                            case R.id.dvr_edit_photo:
                                baseFragment = new DvrEditPhotoList();
                                break;
                        }
                        // Adding the new fragment and hiding the previous one share one
                        // transaction, so commit applies both together.
                        fragmentTransaction.add(R.id.dvr_edit_layout, baseFragment);
                        fragmentMap.put(v.getId(), baseFragment);
                        if (lastFragment != null) {
                            fragmentTransaction.hide(lastFragment);
                        }
                        lastFragment = baseFragment;
                    }
                    fragmentTransaction.commit();
                    dvr_edit_photo.setTextColor(getResources().getColor(R.color.black));
                    dvr_edit_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
                }
            }
        });

        // Mirrors the video handler with the two tabs' roles swapped.
        dvr_edit_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isDownload = PreferenceUtil.getBoolean("isDownload", false);
                if (isDownload){
                    Toast.makeText(DvrFilesEdit.this,R.string.pleaseCancelDownload,Toast.LENGTH_SHORT).show();
                }else{
                    dvr_edit_photo.setTextColor(getResources().getColor(R.color.switch_color));
                    dvr_edit_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
                    BaseFragment baseFragment = null;
                    FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();
                    if (fragmentMap.containsKey(v.getId())) {
                        if (lastFragment != null) {
                            fragmentTransaction.hide(lastFragment);
                        }
                        BaseFragment cachedFragment = (BaseFragment) fragmentMap.get(v.getId());
                        lastFragment = cachedFragment;
                        fragmentTransaction.show(cachedFragment);
                    } else {
                        switch (v.getId()) {
                            case R.id.dvr_edit_video:
                                baseFragment = new DvrEditVideoList();
                                break;
                            case R.id.dvr_edit_photo:
                                baseFragment = new DvrEditPhotoList();
                                break;
                        }
                        fragmentTransaction.add(R.id.dvr_edit_layout, baseFragment);
                        fragmentMap.put(v.getId(), baseFragment);
                        if (lastFragment != null) {
                            fragmentTransaction.hide(lastFragment);
                        }
                        lastFragment = baseFragment;
                    }
                    fragmentTransaction.commit();
                    dvr_edit_video.setTextColor(getResources().getColor(R.color.black));
                    dvr_edit_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
                }
            }
        });

        // Any stored value other than "dvrImage", including the default, selects the video tab.
        String userSelect = PreferenceUtil.getString("userSelect","dvrVideo");
        if (userSelect.equals("dvrImage")){
            // performClick runs the listener set above, so this has to come after both listeners
            // are registered.
            dvr_edit_photo.performClick();
        }else{
            dvr_edit_video.performClick();
        }
    }

    @Override
    protected int setViewId() {
        return R.layout.dvr_edit;
    }

    /**
     * Takes a View so its signature fits a click handler, and closes this screen with finish.
     */
    public void closeDvrEdit(View view){
        finish();
    }
}
