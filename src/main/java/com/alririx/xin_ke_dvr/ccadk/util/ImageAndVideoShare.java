package com.alririx.xin_ke_dvr.ccadk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands local files to other apps through the system chooser: one file as ACTION_SEND, several as
 * ACTION_SEND_MULTIPLE, each as a content URI of the app's FileProvider. The type argument
 * ("video"/"image") only names what the caller shares; mime is the intent type.
 */
public class ImageAndVideoShare {
    /**
     * This must equal the manifest's provider authority, and each path must lie in an exposed
     * folder, or getUriForFile throws IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.alririx.xin_ke_dvr.fileprovider";

    public static void shareVideo(Context context, String type, String subject, String title, String path, String mime) {
        share(context, subject, title, Collections.singletonList(path), mime);
    }

    public static void shareVideos(Context context, String type, String subject, String title, List<String> paths, String mime) {
        share(context, subject, title, paths, mime);
    }

    public static void shareImages(Context context, String type, String subject, String title, List<String> paths, String mime) {
        share(context, subject, title, paths, mime);
    }

    private static void share(Context context, String subject, String title, List<String> paths, String mime) {
        // An empty selection shares nothing.
        if (paths.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : paths) {
            uris.add(FileProvider.getUriForFile(context, AUTHORITY, new File(path)));
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // This lets the receiving app read the content URIs without a permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // From a non-Activity context, startActivity needs FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(Intent.createChooser(intent, title));
    }
}
