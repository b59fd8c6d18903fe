// Stands in for NoHttp's com.yanzhenjie.nohttp.tools.IOUtils (library not served).
package com.yanzhenjie.nohttp.tools;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
