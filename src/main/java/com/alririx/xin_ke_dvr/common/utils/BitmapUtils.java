package com.alririx.xin_ke_dvr.common.utils;

import android.os.Environment;

public class BitmapUtils {

    /** The external storage root without a trailing slash; callers append "/DVRvideo" and the like. */
    public static String getSDPath() {
        // Asked of the system on every call, so no setup is needed.
        return Environment.getExternalStorageDirectory().getPath();
    }
}
