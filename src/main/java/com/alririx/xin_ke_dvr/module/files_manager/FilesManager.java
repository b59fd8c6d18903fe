/*
 * Hosts two bottom menu entries, one for DVR files and one for loaded files, and swaps a DvrFiles
 * or LoadFiles fragment into R.id.neirong as each is selected. selete builds each fragment once,
 * caches it by view id, and afterwards only hides or shows it. It also tracks the highlighted menu
 * so the previous one gets onSuoFang. init resets the "isClickPhoto" preference and then clicks
 * the first menu, and onResume clears "isRecVideoPlayer" whenever the screen returns.
 */
package com.alririx.xin_ke_dvr.module.files_manager;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.base.BaseFragment;
import com.alririx.xin_ke_dvr.common.utils.BottomMenu;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.module.dvr_files_edit.DvrFilesEdit;
import com.alririx.xin_ke_dvr.module.load_files_edit.LoadFilesEdit;

import java.util.HashMap;

public class FilesManager extends BaseActivity {

    private BottomMenu dvr_files,load_files;

    private FragmentManager v4FragmentManager;
    private HashMap<Object, Object> fragmentMap;
    private BaseFragment lastFragment;
    /**
     * The menu selected last; compared with equals so that tapping the same menu again does not
     * call onSuoFang on it.
     */
    private BottomMenu mLastMenu;

    @Override
    protected int setViewId() {
        return R.layout.files_manager;
    }

    @Override
    protected void findView() {
        dvr_files = (BottomMenu) findViewById(R.id.dvr_files);
        load_files = (BottomMenu) findViewById(R.id.load_files);
    }

    @Override
    protected void init() {
        PreferenceUtil.commitString("isClickPhoto", "off");
        v4FragmentManager = getSupportFragmentManager();
        fragmentMap = new HashMap<>();
        dvr_files.performClick();// 默认点击第一个
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Receives the tapped view, which must be a BottomMenu because of the cast. The first
     * selection of a menu creates and adds its fragment; later selections hide the current
     * fragment and show the cached one.
     */
    public void selete(View v){

        BottomMenu bottomMenu = (BottomMenu) v;
        bottomMenu.onSelete();

        FragmentTransaction beginTransaction = v4FragmentManager.beginTransaction();

        BaseFragment currentFragment = null;

        if (fragmentMap.containsKey(v.getId())) {
            if (lastFragment != null) {
                beginTransaction.hide(lastFragment);
            }

            currentFragment = (BaseFragment) fragmentMap.get(v.getId());
            lastFragment = currentFragment;
            beginTransaction.show(currentFragment);
        } else {
            switch (v.getId()) {
                case R.id.dvr_files:
                    currentFragment = new DvrFiles();
                    break;

                case R.id.load_files:
                    currentFragment = new LoadFiles();
                    break;
            }

            // Added and cached before the old fragment is hidden, and lastFragment changes only
            // after that hide, so the hide never targets the new fragment.
            beginTransaction.add(R.id.neirong, currentFragment);
            fragmentMap.put(v.getId(), currentFragment);
            if (lastFragment != null) {
                beginTransaction.hide(lastFragment);
            }
            lastFragment = currentFragment;
        }

        beginTransaction.commit();

        // Example: DVR menu, then load menu. The load menu gets onSelete, and because mLastMenu is
        // still the DVR menu, that menu gets onSuoFang. Tapping load again skips the call, since
        // mLastMenu equals it.
        if (mLastMenu != null && !mLastMenu.equals(bottomMenu)) {
            mLastMenu.onSuoFang();
        }
        mLastMenu = bottomMenu;

    }

    public void closeFilesManager(View view){
        finish();
    }

    /**
     * Opens the loaded-files edit screen as a new activity; this one stays underneath on the back
     * stack.
     */
    public void loadEdit(View view){

        Intent intent = new Intent(FilesManager.this, LoadFilesEdit.class);
        startActivity(intent);
    }

    /**
     * Opens the DVR files edit screen the same way, leaving this activity on the back stack.
     */
    public void dvrEdit(View view){

        Intent intent = new Intent(FilesManager.this, DvrFilesEdit.class);
        startActivity(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared every time this screen comes back to the foreground, including on return from
        // either edit screen.
        PreferenceUtil.commitBoolean("isRecVideoPlayer",false);
    }
}
