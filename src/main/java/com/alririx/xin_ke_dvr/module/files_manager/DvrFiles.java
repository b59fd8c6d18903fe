/*
 * Presents a two-tab switcher for the video and photo lists shown in R.id.dvr_layout. Tapping a
 * tab does several things: it records the choice under the "userSelect" preference, colours that
 * tab's label and underline with switch_color, and resets the other tab to black and button_color.
 * It then shows that tab's child fragment. Each child fragment is built on its first tap and
 * stored in fragmentMap under the tab's view id, and after that it is only hidden or shown, never
 * rebuilt while this fragment lives. The click handlers need findView and init to have filled the
 * views, the manager and the map, and initEvents ends by tapping the video tab so a list is
 * visible at start.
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
import com.alririx.xin_ke_dvr.module.dvr_files.ui.PhotoList;
import com.alririx.xin_ke_dvr.module.dvr_files.ui.VideoList;

import java.util.HashMap;
import java.util.Locale;

public class DvrFiles extends BaseFragment {

    private TextView dvr_video,dvr_photo;
    private View dvr_video_line,dvr_photo_line;

    /**
     * The hosting activity's support manager, not a child manager of this fragment, so the list
     * fragments are added at activity level.
     */
    private FragmentManager v4FragmentManager;
    /**
     * Maps a tab's view id (boxed from getId) to the fragment created for it; an entry is only put
     * when the id is absent, so there is at most one per tab.
     */
    private HashMap<Object, Object> fragmentMap;
    /**
     * The fragment currently shown, hidden on the next switch; null until the first tab is tapped.
     */
    private BaseFragment lastFragment;

    /**
     * Resources, configuration and display metrics are cached in init so onResume can set the
     * locale and push it back with updateConfiguration.
     */
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;
    @Override
    protected int setViewId() {
        return R.layout.sd_card;
    }

    @Override
    protected void findView(View view) {
        dvr_video = (TextView) view.findViewById(R.id.dvr_video);
        dvr_photo = (TextView) view.findViewById(R.id.dvr_photo);
        dvr_video_line = view.findViewById(R.id.dvr_video_line);
        dvr_photo_line = view.findViewById(R.id.dvr_photo_line);
    }

    @Override
    protected void init() {
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // getActivity() must return the host here, so init needs the fragment to be attached.
        v4FragmentManager = getActivity().getSupportFragmentManager();
        fragmentMap = new HashMap<>();
    }

    @Override
    protected void initEvents() {

        dvr_video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stores which tab was last chosen: "dvrVideo" here, "dvrImage" in the photo
                // handler.
                PreferenceUtil.commitString("userSelect","dvrVideo");

                //改变颜色
                dvr_video.setTextColor(getResources().getColor(R.color.switch_color));
                dvr_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));

                FragmentTransaction beginTransaction = v4FragmentManager.beginTransaction();

                BaseFragment currentFragment = null;

                // On a later tap the cached fragment is reused: the previous one is hidden and the
                // stored one shown in the same transaction.
                if (fragmentMap.containsKey(v.getId())) {
                    if (lastFragment != null) {
                        beginTransaction.hide(lastFragment);
                    }
                    currentFragment = (BaseFragment) fragmentMap.get(v.getId());
                    lastFragment = currentFragment;
                    beginTransaction.show(currentFragment);
                } else {
                    // The first tap builds the fragment that matches the tapped id; both handlers
                    // share this switch, so either id picks the right list type.
                    switch (v.getId()) {
                        case R.id.dvr_video:
                            currentFragment = new VideoList();
                            break;

                        case R.id.dvr_photo:
                            currentFragment = new PhotoList();
                            break;
                    };

                    // The new fragment is added and cached before the previous one is hidden, and
                    // lastFragment moves only after that hide, so the hide targets the old
                    // fragment. Example: the first video tap finds lastFragment null and only adds
                    // VideoList; a later first photo tap adds PhotoList and hides VideoList.
                    beginTransaction.add(R.id.dvr_layout, currentFragment);
                    fragmentMap.put(v.getId(), currentFragment);
                    if (lastFragment != null) {
                        beginTransaction.hide(lastFragment);
                    }
                    lastFragment = currentFragment;
                }
                // The add, hide and show steps are applied together when the fragment manager runs
                // this commit, which it schedules rather than performs at once.
                beginTransaction.commit();

                //改变颜色
                dvr_photo.setTextColor(getResources().getColor(R.color.black));
                dvr_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        dvr_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mirrors the video handler with the two tabs' roles swapped.
                PreferenceUtil.commitString("userSelect","dvrImage");

                //改变颜色
                dvr_photo.setTextColor(getResources().getColor(R.color.switch_color));
                dvr_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));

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
                        case R.id.dvr_video:
                            currentFragment = new VideoList();
                            break;

                        case R.id.dvr_photo:
                            currentFragment = new PhotoList();
                            break;
                    };

                    beginTransaction.add(R.id.dvr_layout, currentFragment);
                    fragmentMap.put(v.getId(), currentFragment);
                    if (lastFragment != null) {
                        beginTransaction.hide(lastFragment);
                    }
                    lastFragment = currentFragment;
                }
                beginTransaction.commit();

                //改变颜色
                dvr_video.setTextColor(getResources().getColor(R.color.black));
                dvr_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Runs after both listeners are set, so the simulated tap goes through the video handler
        // and selects that tab by default.
        dvr_video.performClick();
    }

    @Override
    protected void loadData() {

    }

    /**
     * When the stored language is "english", English is forced on resume. Any other value, including
     * the default "chinese", leaves the configuration untouched and does not revert an earlier switch
     * to English.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(PreferenceUtil.getString("language","chinese").equals("english")){
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        }
    }
}
