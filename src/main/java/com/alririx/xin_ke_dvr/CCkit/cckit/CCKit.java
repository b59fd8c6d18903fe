/*
 * Builds one shared kit per init call, which must run before getInstance, since getInstance
 * returns null until then. addRequest wraps each request in a Task, records it in the shared tasks
 * set and hands it to an executor made on first use. The Task builds an OkHttp call with the
 * request's own timeouts and posts its results through mainHandler. The cancel methods pick tasks
 * by the request's result type (String for commands, Bitmap for downloads), flag them and abort
 * any call already running.
 */
package com.alririx.xin_ke_dvr.CCkit.cckit;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.alririx.xin_ke_dvr.CCkit.callback.AppStatusTracker;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Request kit for the device: runs Requests one at a time on a worker thread, in order of adding,
 * over OkHttp, and calls the listener back on the main thread.
 * A cancelled request gets no further callback.
 */
public class CCKit {

    /**
     * Replaced on every init call; null until the first one.
     */
    private static CCKit instance;

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Long timeouts: the firmware upload goes through this client.
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();
    /**
     * Tasks waiting or running, guarded by locking the set itself, since callers of addRequest,
     * the cancel methods and the main thread all touch it. A task leaves it when cancelled or when
     * its result callback runs.
     */
    private final Set<Task<?>> tasks = new HashSet<>();
    private final Device device = new Device();
    /**
     * Created by queueCheck on the first addRequest; its single thread is a daemon, so it does not
     * keep the process alive.
     */
    private ExecutorService queue;
    /**
     * Volatile so a value written on one thread is seen on others without locking.
     */
    private volatile boolean connect;

    /**
     * Downloads go to <external storage>/root/photo and .../video, which survive
     * ClearCacheHelper (it empties the cache and external-files folders).
     */
    public static void init(Application app, String root, String photo, String video) {
        instance = new CCKit();
        // With root "dvr" and photo "pic", PHOTO_DIR becomes <external storage>/dvr/pic; the
        // result of mkdirs is not checked.
        File base = new File(Environment.getExternalStorageDirectory(), root);
        CCKitUnit.PHOTO_DIR = new File(base, photo).getAbsolutePath();
        CCKitUnit.VIDEO_DIR = new File(base, video).getAbsolutePath();
        new File(CCKitUnit.PHOTO_DIR).mkdirs();
        new File(CCKitUnit.VIDEO_DIR).mkdirs();
        AppStatusTracker.init(app);
    }

    public static CCKit getInstance() {
        return instance;
    }

    /**
     * Synchronized so two threads adding their first request at the same moment still share one
     * executor.
     */
    public synchronized void queueCheck() {
        if (queue == null) {
            queue = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "CCKit");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public boolean isConnect() {
        return connect;
    }

    public void connectionAbort() {
        AppStatusTracker.getInstance().connectionAbort();
    }

    public void quitApp() {
        AppStatusTracker.getInstance().quitApp();
    }

    public Device getDevice() {
        return device;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Request<String> createRequest(String url) {
        return createRequest(url, RequestMethod.GET);
    }

    public Request<String> createRequest(String url, RequestMethod method) {
        return new Request<>(url, method, String.class);
    }

    public Request<Bitmap> createBitmapRequest(String url) {
        return new Request<>(url, RequestMethod.GET, Bitmap.class);
    }

    /**
     * The task joins tasks before it is queued, so a cancel made right after this call already
     * finds it.
     */
    public <T> void addRequest(int what, Request<T> request, OnResponseListener<T> listener) {
        queueCheck();
        Task<T> task = new Task<>(what, request, listener);
        synchronized (tasks) {
            tasks.add(task);
        }
        queue.execute(task);
    }

    /** Cancels every waiting or running request. */
    public void cancelAll() {
        cancel(null);
    }

    /** Cancels the kit's command requests (createRequest), not the downloads. */
    public void cancelBySign() {
        cancel(String.class);
    }

    /** Cancels the kit's downloads (createBitmapRequest). */
    public void stopDownload() {
        cancel(Bitmap.class);
    }

    /**
     * A null type matches every task. Types are compared by identity with the request's result
     * type, so a request built for another class is left alone by cancelBySign and stopDownload.
     * Setting canceled before call.cancel makes sure the main thread drops whatever failed result
     * the aborted call posts.
     */
    private void cancel(Class<?> resultType) {
        synchronized (tasks) {
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            for (Iterator<Task<?>> it = tasks.iterator(); it.hasNext(); ) {
                Task<?> task = it.next();
                if (resultType == null || resultType == task.request.getResultType()) {
                    it.remove();
                    task.canceled = true;
                    Call call = task.call;
                    if (call != null) {
                        call.cancel();
                    }
                }
            }
        }
    }

    /** State of the connected device; statusMode 1 is the recording (movie) mode. */
    public static class Device {

        private int statusMode;

        public void setStatusMode(int statusMode) {
            this.statusMode = statusMode;
        }
    }

    /**
     * One queued request. It runs on the CCKit thread and sends onStart, then onSucceed or
     * onFailed, then onFinish, to the main thread.
     */
    private class Task<T> implements Runnable {

        private final int what;
        private final Request<T> request;
        private final OnResponseListener<T> listener;
        /**
         * Written by cancel on another thread and read by the worker and the main thread, hence
         * volatile.
         */
        private volatile boolean canceled;
        /**
         * Set before execute so that cancel can abort a request that is blocking on the network.
         */
        private volatile Call call;

        Task(int what, Request<T> request, OnResponseListener<T> listener) {
            this.what = what;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            // A task cancelled while it still waits in the queue does no network work.
            if (canceled) {
                return;
            }
            post(() -> listener.onStart(what));
            long start = System.currentTimeMillis();
            Response<T> response;
            try {
                // newBuilder shares the base client's connection pool but overrides the connect
                // and read timeouts, in milliseconds, per request; the write timeout stays at 120
                // s. The body is always null.
                call = okHttpClient.newBuilder()
                        .connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(new okhttp3.Request.Builder().url(request.url()).method(request.getRequestMethod().name(), null).build());
                // Checked again in case cancel ran while the call was being built, when call was
                // still null and could not be aborted.
                if (canceled) {
                    return;
                }
                // Try-with-resources closes the response even if parsing throws; a parse failure
                // ends in the catch below as a failed result.
                try (okhttp3.Response answer = call.execute()) {
                    response = new Response<>(request.parseResponse(answer.body().bytes()), answer.code(),
                            System.currentTimeMillis() - start, null);
                }
            } catch (Exception e) {
                // Callers read the exception's message, so it must have one.
                response = new Response<>(null, 0, System.currentTimeMillis() - start,
                        e.getMessage() != null ? e : new IOException(e.toString(), e));
            }
            final Response<T> result = response;
            post(() -> {
                // Only here does a finished task leave the set, and only if it is not cancelled,
                // since post skips this whole block otherwise.
                synchronized (tasks) {
                    tasks.remove(this);
                }
                // Success depends on whether there is an exception, not on the HTTP code, so a
                // reply with code 404 still goes to onSucceed.
                if (result.getException() == null) {
                    listener.onSucceed(what, result);
                } else {
                    listener.onFailed(what, result);
                }
                listener.onFinish(what);
            });
        }

        /**
         * canceled is read when the message runs, not when it is posted, so a cancel made on the
         * main thread before then suppresses the callback.
         */
        private void post(Runnable callback) {
            mainHandler.post(() -> {
                if (!canceled) {
                    callback.run();
                }
            });
        }
    }
}
