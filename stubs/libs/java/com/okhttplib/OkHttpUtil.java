// Stand-in for okhttplib's OkHttpUtil: multipart file upload on okhttp3 with progress on the main thread (replacement written from its callers here).
package com.okhttplib;

import android.os.Handler;
import android.os.Looper;

import com.okhttplib.bean.UploadFileInfo;
import com.okhttplib.callback.ProgressCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OkHttpUtil {

    private static final OkHttpUtil DEFAULT = new OkHttpUtil();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();

    // requestTag is accepted for the callers; every request uses the one client.
    public static OkHttpUtil getDefault(Object requestTag) {
        return DEFAULT;
    }

    public void doUploadFileAsync(final HttpInfo info) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (UploadFileInfo f : info.uploadFiles) {
            File file = new File(f.getFilePathWithName());
            body.addFormDataPart(f.getInterfaceParamName(), file.getName(), new FileBody(file, f.getProgressCallback()));
        }
        Request request = new Request.Builder().url(info.url).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                respond(info, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody b = response.body()) {
                    respond(info, b.string());
                }
            }
        });
    }

    /**
     * The first argument of onResponseMain is the response body, or the exception text on failure.
     * In okhttplib that argument is the file path, and the reply is carried in the HttpInfo
     * instead.
     */
    private static void respond(HttpInfo info, String msg) {
        for (UploadFileInfo f : info.uploadFiles) {
            MAIN.post(() -> f.getProgressCallback().onResponseMain(msg, info));
        }
    }

    private static class FileBody extends RequestBody {
        private final File file;
        private final ProgressCallback callback;

        FileBody(File file, ProgressCallback callback) {
            this.file = file;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/octet-stream");
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength(), written = 0;
            int lastPercent = -1;
            try (Source source = Okio.source(file)) {
                Buffer buffer = new Buffer();
                for (long n; (n = source.read(buffer, 8192)) != -1; ) {
                    sink.write(buffer, n);
                    written += n;
                    int percent = total > 0 ? (int) (written * 100 / total) : 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        final long done = written;
                        MAIN.post(() -> callback.onProgressMain(percent, done, total, done == total));
                    }
                }
            }
        }
    }
}
