// Stand-in for xUtils 2's IOUtils: closes a stream and ignores null and errors (replacement written from its callers here).
package com.lidroid.xutils.util;

import java.io.Closeable;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing to do
            }
        }
    }
}
