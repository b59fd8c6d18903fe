/*
 * Presents a two-tab switcher for the phone video and photo lists shown in R.id.load_layout.
 * Tapping a tab stores "loadVideo" or "loadImage" under the "userSelect" preference, colours that
 * tab with switch_color, resets the other to black and button_color, and shows that tab's child
 * fragment. Each list fragment is created on its first tap, remembered in fragmentMap by view id,
 * and then only hidden or shown. This keeps one instance per tab for the life of this fragment.
 * The handlers rely on findView and init having set the views, manager and map, and initEvents
 * finishes by tapping the video tab so the phone video list appears first.
 */
package com.alririx.xin_ke_dvr.module.files_manager;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseFragment;
import com.alririx.xin_ke_dvr.common.utils.PreferenceUtil;
import com.alririx.xin_ke_dvr.module.load_files.ui.Phone_PhotoList;
import com.alririx.xin_ke_dvr.module.load_files.ui.Phone_VideoList;

import java.util.HashMap;
import java.util.Locale;

public class LoadFiles extends BaseFragment {

    private TextView load_video,load_photo;
    private View load_video_line,load_photo_line;

    /**
     * Taken from the hosting activity rather than a child manager of this fragment, so the phone
     * lists live in the activity's fragment manager.
     */
    private FragmentManager v4FragmentManager;
    /**
     * Keyed by the tab's view id; a fragment is only put when its id is missing, so each tab maps
     * to a single instance.
     */
    private HashMap<Object, Object> fragmentMap;
    /**
     * The list currently shown, hidden on the next switch; null before the first tap.
     */
    private BaseFragment lastFragment;

    /**
     * Cached in init so onResume can change the locale without fetching them again.
     */
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;

    @Override
    protected void findView(View view) {
        load_video = (TextView) view.findViewById(R.id.load_video);
        load_photo = (TextView) view.findViewById(R.id.load_photo);
        load_video_line = view.findViewById(R.id.load_video_line);
        load_photo_line = view.findViewById(R.id.load_photo_line);
    }

    @Override
    protected void init() {
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // Requires the fragment to be attached, since getActivity() supplies the manager.
        v4FragmentManager = getActivity().getSupportFragmentManager();
        fragmentMap = new HashMap<>();
    }

    @Override
    protected void initEvents() {

        load_video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Records the phone video tab as the current choice; the photo handler writes
                // "loadImage".
                PreferenceUtil.commitString("userSelect","loadVideo");

                //改变颜色
                load_video.setTextColor(getResources().getColor(R.color.switch_color));
                load_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));

                FragmentTransaction beginTransaction = v4FragmentManager.beginTransaction();

                BaseFragment currentFragment = null;

                // Later taps reuse the stored fragment, hiding the previous list and showing this
                // one in a single transaction.
                if (fragmentMap.containsKey(v.getId())) {
                    if (lastFragment != null) {
                        beginTransaction.hide(lastFragment);
                    }
                    currentFragment = (BaseFragment) fragmentMap.get(v.getId());
                    lastFragment = currentFragment;
                    beginTransaction.show(currentFragment);
                } else {
                    // The first tap creates the list type that matches the tapped id; the same
                    // switch appears in both handlers.
                    switch (v.getId()) {
                        case R.id.load_video:
                            currentFragment = new Phone_VideoList();
                            break;

                        case R.id.load_photo:
                            currentFragment = new Phone_PhotoList();
                            break;
                    };

                    // Adding and caching happen before the previous list is hidden, and
                    // lastFragment is updated afterwards, so hide still refers to the old list.
                    // Example: the first video tap only adds Phone_VideoList because lastFragment
                    // is null; the first photo tap then adds Phone_PhotoList and hides
                    // Phone_VideoList.
                    beginTransaction.add(R.id.load_layout, currentFragment);
                    fragmentMap.put(v.getId(), currentFragment);
                    if (lastFragment != null) {
                        beginTransaction.hide(lastFragment);
                    }
                    lastFragment = currentFragment;
                }
                // All queued steps are applied together when the fragment manager executes this
                // commit, which it schedules instead of running at once.
                beginTransaction.commit();

                //改变颜色
                load_photo.setTextColor(getResources().getColor(R.color.black));
                load_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        load_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same flow as the video handler with the two tabs swapped.
                PreferenceUtil.commitString("userSelect","loadImage");

                //改变颜色
                load_photo.setTextColor(getResources().getColor(R.color.switch_color));
                load_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));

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
                        case R.id.load_video:
                            currentFragment = new Phone_VideoList();
                            break;

                        case R.id.load_photo:
                            currentFragment = new Phone_PhotoList();
                            break;
                    };

                    beginTransaction.add(R.id.load_layout, currentFragment);
                    fragmentMap.put(v.getId(), currentFragment);
                    if (lastFragment != null) {
                        beginTransaction.hide(lastFragment);
                    }
                    lastFragment = currentFragment;
                }
                beginTransaction.commit();

                //改变颜色
                load_video.setTextColor(getResources().getColor(R.color.black));
                load_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Issued only after both listeners exist, so the simulated tap runs the video handler and
        // selects that tab initially.
        load_video.performClick();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected int setViewId() {
        return R.layout.phone;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces English only when the stored language is "english". Other values leave the current
        // locale in place.
        if(PreferenceUtil.getString("language","chinese").equals("english")){
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        }
    }
}
