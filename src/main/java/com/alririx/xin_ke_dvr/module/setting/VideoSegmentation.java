package com.alririx.xin_ke_dvr.module.setting;

import android.view.View;

import com.alririx.xin_ke_dvr.R;

/**
 * Recording segment length: cmd 2003 with par 0 (off), 1, 2 or 3 (1, 3 or 5 minutes), the values
 * cmd 3014 reports; the choice is kept in pref "subsection" as "0".."3".
 */
public class VideoSegmentation extends PictureSetting {

    public VideoSegmentation() {
        // Rows in order off, 1, 3, 5 minutes: the three-minute row sends par 2 and stores "2"; an
        // unset pref shows five minutes.
        super(R.layout.video_segmentation, 2003, "subsection", "3", new String[]{"0", "1", "2", "3"}, R.id.gou_close_subsection,
                R.id.gou_one_minute, R.id.gou_three_minutes, R.id.gou_five_minutes);
    }

    public void colseVideoSegmentation(View v) {
        finish();
    }
}
