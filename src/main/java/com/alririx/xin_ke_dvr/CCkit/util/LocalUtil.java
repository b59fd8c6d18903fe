package com.alririx.xin_ke_dvr.CCkit.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class LocalUtil {

    /** Absolute path of fileName in the app's files folder; the file is created when missing. */
    public static String createFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        try {
            // An existing file is kept as it is. A failure is only logged, and the path is still
            // returned.
            file.createNewFile();
        } catch (IOException e) {
            CCLog.e("createFile " + file + ": " + e.getMessage());
        }
        return file.getAbsolutePath();
    }

    /** Free space in MB of the external storage, which holds the download folders (CCKitUnit). */
    public static long getAvailableExternalMemorySize() {
        // Integer division rounds down: 1.9 MB free reads as 1.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() / (1024 * 1024);
    }
}
