/*
 * Measures and clears the app's cache directories. The two size getters add the external cache to
 * the internal one, counting it only when external storage is mounted, through the recursive
 * getFolderSize. They then format the byte count either in a unit picked automatically or always
 * in MB. clearAllCache deletes the internal cache, then the external cache and external files
 * directories when storage is mounted. It reports fixed progress steps to the listener
 * synchronously on the calling thread.
 */
package com.alririx.xin_ke_dvr.ccadk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/** 
 * @Description: 此类提供方法用于清空缓存和获取缓存
 * 
 */
public class ClearCacheHelper {
	/**
	 * Returns the total with a unit chosen by getFormatSize, e.g. 1536 bytes gives "1.50KB".
	 */
	public static String getTotalCacheSize(Context context) throws Exception {
		long cacheSize = getFolderSize(context.getCacheDir());
		// 如果用户有SD卡,那么计算机缓存它的大小
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheSize += getFolderSize(context.getExternalCacheDir());
		}
		return getFormatSize(cacheSize);
	}

	/**
	 * Same sum as getTotalCacheSize but always expressed in MB, e.g. 5242880 bytes gives "5.00MB".
	 */
	public static String getTotalCache(Context context) throws Exception {
		long cacheSize = getFolderSize(context.getCacheDir());
		// 如果用户有SD卡,那么计算机缓存它的大小
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheSize += getFolderSize(context.getExternalCacheDir());
		}
		return formatMB(cacheSize);
	}

	/**
	 * 清空内部缓存、外部缓存和外部文件目录,并通过监听器回报进度
	 * 
	 * @param context
	 * @param listener
	 */
	public static void clearAllCache(final Context context,
			isFinishedListener listener) {

		// Progress values are fixed steps, not measured. The internal cache gives 20 and 40, then
		// 50, 80 and 100 follow when storage is mounted, or 100 directly when it is not, so the
		// listener always ends at 100.
		deleteDir(context.getCacheDir());
		listener.onFinishProgress(20);
		listener.onFinishProgress(40);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			deleteDir(context.getExternalCacheDir());
			listener.onFinishProgress(50);
			deleteDir(context.getExternalFilesDir(null));
			listener.onFinishProgress(80);
			listener.onFinishProgress(100);
		} else {
			listener.onFinishProgress(100);
		}
	}

	/**
	 * 用于在清理过程中通知进度
	 */
	public interface isFinishedListener {
		public void onFinishProgress(int progress);
	}

	/**
	 * Deletes depth-first, children before their directory, because File.delete only removes empty
	 * directories. It returns false at the first entry that cannot be deleted and leaves the rest
	 * in place. A null dir counts as success, and a plain file is deleted directly.
	 */
	private static boolean deleteDir(final File dir) {
		if (dir == null)
			return true;
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}
		return dir.delete();
	}

	private static boolean deleteThumbnail(final File dir){
		if (dir == null)
			return true;
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children == null)
				return true;
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 此方法用来计算目录大小
	 * 
	 * @param dir
	 * @return
	 * @throws Exception
	 */
	public static long getFolderSize(File dir) throws Exception {
		// A null dir makes listFiles throw inside the try, which is caught, so the result is 0. An
		// error partway through the walk returns the partial sum gathered so far.
		long size = 0;
		try {
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].isDirectory()) {
						size += getFolderSize(fileList[i]);
					} else {
						size += fileList[i].length();

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * Divides by 1024 until the value is below one unit of the next size, then rounds half up to
	 * two places. Anything under 1024 bytes reports "0.00KB". For 3221225472 bytes: 3145728 KB,
	 * 3072 MB, 3.0 GB, giving "3.00GB".
	 */
	public static String getFormatSize(double size) {
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return "0.00KB";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
			return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "KB";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
			return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "MB";
		}
		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
			return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "GB";
		}
		BigDecimal result4 = new BigDecimal(teraBytes);
		return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
				+ "TB";
	}

	/**
	 * 将字节数格式化为以MB为单位的字符串
	 */
	public static String formatMB(double size) {

		return new BigDecimal(Double.toString(size/1024/1024)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
				+ "MB";
	}

}
