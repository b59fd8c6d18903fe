/*
 * Downloads a list of media files over plain HTTP, one at a time, into the local photo or video
 * directory, and reports to a UI Handler through Message codes. run walks the list in order: it
 * checks free space, opens a GET connection, copies the body in 1 KB reads and posts progress
 * bundles. Each finished file yields a DONE message, and for a video a thumbnail is saved from the
 * cached bitmap or fetched through CCKit. stopThread sets a volatile flag that run checks before
 * each file and each read, and the finally block sends the batch and local-refresh messages and
 * closes what is still open.
 */
package com.alririx.xin_ke_dvr.ccadk.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.cckit.CCKitUnit;
import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.CCkit.util.LocalUtil;
import com.alririx.xin_ke_dvr.ccadk.dvr.RemoteActivity;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.tools.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 下载线程，使用原生的HTTP请求下载
 */
public class DownloadThread extends Thread {

    /**
     * 主线程消息句柄
     **/
    private WeakReference<Handler> reference;
    /**
     * 下载文件
     **/
    private ArrayList<MediaFile> list;

    /**
     * Message codes sent to the handler besides RemoteActivity's HANDLE_CODE_* ones: 6 one file
     * done, 7 refresh local data.
     */
    public static final int HANDLE_CODE_DONE = 6;
    public static final int HANDLE_CODE_UPDATE_LOCAL = 7;

    /**
     * 是否已取消下载，Whether the download has been cancelled.
     **/
    private volatile boolean hasCancelled = false;

    /**
     * 构造函数，Constructor.
     *
     * @param handler 主线程消息句柄，The main thread message handle.
     * @param list    下载文件，The download file list.
     */
    public DownloadThread(Handler handler, ArrayList<MediaFile> list) {
        // Only a weak reference is held, so this thread does not keep the handler reachable after
        // its owner lets it go.
        reference = new WeakReference<>(handler);
        this.list = list;
    }

    @Override
    public void run() {
        super.run();
        // Resolved once, so every message of the batch goes to this same handler.
        Handler handler = reference.get();

        HttpURLConnection conn = null;
        FileOutputStream outputStream = null;
        BufferedInputStream reader = null;
        boolean enoughSpace = false;
        boolean needUpdate = false;
        File file = null;
        long availableSize = 0;
        String localPath = "";
        String remotePath = "";
        int index = 0, length = 0, bytesRead = 0;
        byte[] buffer = new byte[1024];
        Bundle bundle = new Bundle();
        //url
        URL downloadFileUrl;
        try {
            // Cancellation is checked per file here and per read below. An IOException also sets
            // the flag, which ends the loop and suppresses the completion message.
            while (!this.hasCancelled && index < list.size()) {
                MediaFile mf = list.get(index);
                // 本机剩余空间,确认足够后不再重复查询
                if (!enoughSpace) {
                    // Once the reported free space reaches 3000, enoughSpace stays true, and later
                    // files skip both this query and the size check below.
                    availableSize = LocalUtil.getAvailableExternalMemorySize();
                    CCLog.i("freeSpace:" + availableSize);
                    if (availableSize >= 3000)
                        enoughSpace = true;
                }

                // 剩余空间不足时停止下载
                if (!enoughSpace && availableSize - mf.size < 200.0f) {

                    // Returning here still runs finally. Because hasCancelled is false there, the
                    // batch completion message is sent after LACK_SPACE.
                    handler.obtainMessage(RemoteActivity.HANDLE_CODE_LACK_SPACE).sendToTarget();
                    return;
                }

                // Photo detection is a case-sensitive match on the remote path. Everything else is
                // treated as video and stored under fullName rather than name.
                boolean isPhoto = mf.path.contains("JPG") || mf.path.contains("JPEG");
                if (isPhoto) {
                    localPath = CCKitUnit.PHOTO_DIR + File.separator + mf.name;
                    remotePath = mf.path;
                } else {
                    //双码流视频的链接是*LO.MOV，改成*HI.MOV下载
                    localPath = CCKitUnit.VIDEO_DIR + File.separator + mf.fullName;
                    if (mf.path.contains("LO.MOV")){
                        // Every LO.MOV in the path is replaced, e.g. a path ending in 0001LO.MOV
                        // downloads 0001HI.MOV instead.
                        remotePath = mf.path.replace("LO.MOV", "HI.MOV");
                    }
                    else {
                        remotePath = mf.path;
                        CCLog.e("Attention 不是双码流视频");
                    }
                }
                // Cleared before the check, so that if checkInsideDir throws, the catch block
                // cannot delete the previous, already finished file.
                file = null;
                File target = new File(localPath);
                // Throws IOException when the name resolves outside the target directory, e.g. a
                // name containing ../. The outer catch then reports FAILED and ends the batch.
                checkInsideDir(target, isPhoto ? CCKitUnit.PHOTO_DIR : CCKitUnit.VIDEO_DIR);
                file = target;
                if (!file.exists())
                    file.createNewFile();

                CCLog.i("download localPath:" + localPath);

                downloadFileUrl = new URL(remotePath);
                CCLog.i("***Download path:" + mf.path + ", size:" + mf.size);

                conn = (HttpURLConnection) downloadFileUrl.openConnection();
                conn.setConnectTimeout(1000 * 5);
                conn.setRequestMethod("GET");
                // Opened afresh, so a file left behind from an earlier run is overwritten.
                outputStream = new FileOutputStream(file);

                conn.connect();

                float progress = 0;
                float totalSize = 0;
                int   pro = 0;
                String total = "0";
                String hasCompleted = "0";
                if (!isPhoto) {
                    // For video the total is taken from mf.size, assumed to be in MB. For photos
                    // it comes from Content-Length, and from mf.size when that is unknown (-1).
                    totalSize = mf.size;
                    total = getFormatString((double) totalSize);
                } else {// 图片
                    // A Content-Length of 3145728 gives totalSize 3.0. An unknown length (-1)
                    // falls back to mf.size.
                    totalSize = conn.getContentLength() < 0 ? mf.size : ((float) conn.getContentLength()) / 1024 / 1024;
                    total = getFormatString((double) totalSize);
                }

                reader =new BufferedInputStream(conn.getInputStream(), 8192);
                bytesRead = 0;
                int couter = 0;
                // Reads up to 1024 bytes at a time from an 8 KB buffered stream. A cancel stops
                // the copy between reads, leaving a partial file that is deleted below.
                while (!this.hasCancelled && (length = reader.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                    bytesRead += length;
                    couter++;
                    //图片每次读取都更新进度,视频每读取5次更新一次
                    if (isPhoto || couter >= 5) {

                        // progress is in MB. Photos post on every read, while videos post every
                        // fifth read, so at most about 5 KB apart.
                        progress = ((float) bytesRead) / 1024 / 1024;// MB
                        hasCompleted = getFormatString((double) progress);

                        // A new Bundle for each message, so the handler reads the values it was sent.
                        bundle = new Bundle();
                        bundle.putString("hasCompleted", hasCompleted);
                        bundle.putString("total", total);
                        // 显示在下载进度条里面
                        // 下载显示下载个数
                        pro = (int) ((double) (progress) * 100 / (double) (totalSize));
                        // percent is progress over totalSize times 100, truncated: 2.5 MB of a 10
                        // MB video gives 25. index is 1-based and all is the batch size.
                        bundle.putInt("percent", pro);
                        bundle.putInt("index", index + 1);
                        bundle.putInt("all", list.size());

                        Message message = handler.obtainMessage();
                        message.what = RemoteActivity.HANDLE_CODE_UPDATE;
                        message.setData(bundle);
                        message.sendToTarget();

                        couter = 0;
                    }
                }
                // Closed and nulled here so finally does not close it again for this file. The
                // connection is released before the next file opens its own.
                outputStream.flush();
                outputStream.close();
                outputStream = null;
                reader .close();

                conn.disconnect();

                // A file counts as finished only when the copy loop reached end of stream without
                // a cancel. DONE then carries arg1 1 for a photo or 0 for a video, and arg2 the
                // file's position.
                if (!this.hasCancelled) {
                    // 成功发送通知
                    handler.obtainMessage(HANDLE_CODE_DONE, (isPhoto ? 1: 0), mf.position).sendToTarget();

                    // 更新本地信息
                    needUpdate = true;

                    // 视频下载完成后保存缩略图
                    if (!isPhoto) {
                        // With no cached bitmap the thumbnail is fetched asynchronously, so it may
                        // be saved after this thread has moved on or ended.
                        if (mf.bitmap == null) {
                            CCLog.i("***Download video bitmap == null");
                            requestVideoThumbnail(mf);
                        } else
                            saveVideoThumbnail(mf.bitmap, mf);
                    }
                } else {
                    // 取消时删除未下载完成的文件
                    file.delete();
                }
                // Sits inside the try, so a file that fails is never retried; the exception ends
                // the whole batch.
                index++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Marks the batch cancelled so the loop stops and finally sends no completion message.
            this.hasCancelled = true;
            //删除过程中异常的文件
            if (file != null && file.exists())
                file.delete();
            CCLog.i("-->download error:" + e.getMessage());
            // bundle may still hold the last progress values, which travel together with msg in
            // the FAILED message.
            bundle.putString("msg", e.getMessage());
            Message message = handler.obtainMessage();
            message.what = RemoteActivity.HANDLE_CODE_FAILED;
            message.setData(bundle);
            message.sendToTarget();

        } finally {
            // Sends COMPLETED_SINGLE for a single-file batch and COMPLETED otherwise, unless the batch
            // was cancelled or failed.
            if (!this.hasCancelled) {
                if (list.size() == 1)
                    handler.obtainMessage(RemoteActivity.HANDLE_CODE_COMPLETED_SINGLE).sendToTarget();
                else
                    handler.obtainMessage(RemoteActivity.HANDLE_CODE_COMPLETED).sendToTarget();
            }

            // Sent even after a cancel, failure or lack of space, as long as at least one file
            // finished.
            if (needUpdate) {
                // 有文件下载完成，通知更新本地数据
                handler.obtainMessage(HANDLE_CODE_UPDATE_LOCAL).sendToTarget();
            }

            try {
                // Covers exits that skipped the per-file cleanup, such as a failure during the
                // copy. conn is disconnected again even when it was already released.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(reader);
                if (conn != null)
                    conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 终止线程
     */
    public void stopThread() {
        // Takes effect at the next check in run, so the current read completes first and the
        // partly written file is then deleted.
        this.hasCancelled = true;
    }

    private void requestVideoThumbnail(final MediaFile mf){
        // Requests the thumbnail from the remote file's path with a query string, bypassing the
        // cache. The 0 is the request's what code.
        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(mf.path + "?custom=1&cmd=4001");
        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
        // 添加请求到请求队列中.
        CCKit.getInstance().addRequest(0, request, new OnResponseListener<Bitmap>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<Bitmap> response) {

                CCLog.i("requestVideoThumbnail response");
                // Only a successful, non-null bitmap is saved. Failures are ignored and no
                // thumbnail is written.
                if (response.get() != null)
                    saveVideoThumbnail(response.get(), mf);

            }

            @Override
            public void onFailed(int what, Response response) {
            }

            @Override
            public void onFinish(int what) {

            }
        });

    }

    private void saveVideoThumbnail(Bitmap bitmap, MediaFile mf){

        FileOutputStream fos = null;
        try {
            String thumbPath = "";
            // Builds the thumbnail path by swapping the video extension in fullName for .JPG, e.g.
            // 0001HI.MOV becomes 0001HI.JPG in VIDEO_DIR.
            if (mf.name.contains(".MOV")) {
                thumbPath = CCKitUnit.VIDEO_DIR + File.separator
                        + mf.fullName.replace(".MOV",".JPG");
            } else if (mf.name.contains(".MP4")) {
                thumbPath = CCKitUnit.VIDEO_DIR + File.separator
                        + mf.fullName.replace(".MP4",".JPG");

            } else if (mf.name.contains(".mp4")) {
                thumbPath = CCKitUnit.VIDEO_DIR + File.separator
                        + mf.fullName.replace(".mp4",".JPG");
            } else if (mf.name.contains(".TS")) {
                thumbPath = CCKitUnit.VIDEO_DIR + File.separator
                        + mf.fullName.replace(".TS",".JPG");
            }
            else {
                int index = mf.name.lastIndexOf(".");
                thumbPath = CCKitUnit.VIDEO_DIR + File.separator
                        + mf.fullName.substring(0,index) + ".JPG";
            }

            // Same containment rule as for downloads. A violation throws IOException, which is
            // caught below, and no thumbnail is written.
            checkInsideDir(new File(thumbPath), CCKitUnit.VIDEO_DIR);
            fos = new FileOutputStream(thumbPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fos);
        }

    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the test.
     * The trailing separator stops a sibling from matching, e.g. base /a/video does not accept
     * /a/video2/x.
     */
    private static void checkInsideDir(File target, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + target.getName());
        }
    }

    /**
     * Truncates rather than rounds to at most two decimals: 1111.2232323 gives "1111.22", 2.5
     * gives "2.5" and 3 gives "3.0". A value printed without a point is returned whole.
     */
    private String getFormatString(Double value) {
        StringBuilder str = new StringBuilder();
        String s = BigDecimal.valueOf(value).toPlainString();
        int index = s.indexOf(".");
        str.delete(0, str.length());
        if (index != -1) {
            // 1111.2232323
            if (s.length() >= (index + 3)) {
                str.append(s.substring(0, index));
                str.append(s.substring(index, index + 3));
            } else {
                str.append(s.substring(0, index));
                str.append(s.substring(index, index + 2));
            }
        } else {
            str.append(s);
        }
        return str.toString();
    }
}
