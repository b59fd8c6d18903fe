/*
 * Shows a screen with two tabs, video and photo, that swap fragments inside R.id.load_edit_layout.
 * Each tab's listener highlights its own label and underline and resets the other tab. In one
 * FragmentTransaction it either shows the fragment cached in fragmentMap under the clicked view's
 * id, or creates, adds and caches a new one, hiding lastFragment in both cases. init must run
 * before initEvents, because the listeners and the closing performClick use the manager and map it
 * creates.
 */
package com.alririx.xin_ke_dvr.module.load_files_edit;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.base.BaseFragment;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;

import java.util.HashMap;

public class LoadFilesEdit extends BaseActivity {
    private TextView load_edit_video;
    private TextView load_edit_photo;
    private View load_edit_video_line;
    private View load_edit_photo_line;
    private FragmentManager v4FragmentManager;
    /**
     * Keys are the clicked views' ids, boxed by v.getId(), so each tab's fragment is added once
     * and afterwards only hidden or shown.
     */
    private HashMap<Object,Object> fragmentMap; //fragment集合
    /**
     * Null until the first tab click, so the first transaction hides nothing.
     */
    private BaseFragment lastFragment; //当前显示、下次切换时隐藏的fragment
    @Override
    protected int setViewId() {
        return R.layout.load_edit;
    }

    @Override
    protected void findView() {
        load_edit_video = findViewById(R.id.load_edit_video);
        load_edit_photo = findViewById(R.id.load_edit_photo);
        load_edit_video_line = findViewById(R.id.load_edit_video_line);
        load_edit_photo_line = findViewById(R.id.load_edit_photo_line);
    }

    /**
     * 初始化Fragment管理器和集合
     */
    @Override
    protected void init() {
        v4FragmentManager = getSupportFragmentManager();
        fragmentMap = new HashMap<>();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        load_edit_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_edit_video.setTextColor(getResources().getColor(R.color.switch_color));
                load_edit_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
                BaseFragment currentFragement = null;
                FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();
                // Example: the opening click on video finds no entry, adds LoadEditVideoList and
                // hides nothing; a photo click then adds LoadEditPhotoList and hides the video
                // list; a later video click takes this branch, hiding the photo list and showing
                // the cached video list.
                if (fragmentMap.containsKey(v.getId())) {
                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    currentFragement = (BaseFragment) fragmentMap.get(v.getId());
                    lastFragment = currentFragement;
                    fragmentTransaction.show(currentFragement);
                } else {
                    // This listener is only set on load_edit_video, so here the switch yields
                    // LoadEditVideoList.
                    switch (v.getId()) {
                        case R.id.load_edit_video:
                            currentFragement = new LoadEditVideoList();
                            break;
                        case R.id.load_edit_photo:
                            currentFragement = new LoadEditPhotoList();
                            break;
                        default:
                            break;
                    }
                    fragmentTransaction.add(R.id.load_edit_layout, currentFragement);
                    // Caching the new fragment makes the next click on this tab show it instead of
                    // adding another copy.
                    fragmentMap.put(v.getId(), currentFragement);
                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    lastFragment = currentFragement;
                }
                // commit schedules the hide, add and show steps to run together rather than
                // immediately.
                fragmentTransaction.commit();
                load_edit_photo.setTextColor(getResources().getColor(R.color.black));
                load_edit_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });
        // Same steps as the video listener with the tabs swapped; v is load_edit_photo, so a first
        // click builds LoadEditPhotoList.
        load_edit_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_edit_photo.setTextColor(getResources().getColor(R.color.switch_color));
                load_edit_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
                BaseFragment currentFragement = null;
                FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();
                if (fragmentMap.containsKey(v.getId())) {
                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    currentFragement = (BaseFragment) fragmentMap.get(v.getId());
                    lastFragment = currentFragement;
                    fragmentTransaction.show(currentFragement);
                } else {
                    switch (v.getId()) {
                        case R.id.load_edit_video:
                            currentFragement = new LoadEditVideoList();
                            break;
                        case R.id.load_edit_photo:
                            currentFragement = new LoadEditPhotoList();
                            break;
                        default:
                            break;
                    }
                    fragmentTransaction.add(R.id.load_edit_layout, currentFragement);
                    fragmentMap.put(v.getId(), currentFragement);
                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    lastFragment = currentFragement;
                }
                fragmentTransaction.commit();
                load_edit_video.setTextColor(getResources().getColor(R.color.black));
                load_edit_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Only "loadImage" opens the photo tab; any other value, such as "loadVideo", opens video.
        // performClick runs the listener just set, so the first fragment goes through the same
        // path as a user click.
        if (PreferenceUtil.getString("userSelect","loadVideo").equals("loadImage")){
            load_edit_photo.performClick();
        }else{
            load_edit_video.performClick();
        }
    }

    /**
     * Ends the activity; the public void (View) form is the one a layout onClick attribute calls.
     */
    public void closeLoadEdit(View v){
        finish();
    }
}
