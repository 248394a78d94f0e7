/*
 * Empties the app's internal cache directory and, when external storage is mounted, its external
 * cache directory. Both paths go through one recursive helper that removes everything inside the
 * directory while keeping the directory itself.
 */
package com.valvalio.ec.unidesk.jt.datastore;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 本应用数据清除管理器
 */
public class DataCleanManager {

	/**
	 * 清除本应用内部缓存(/data/data/包名/cache)
	 */
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	/**
	 * 清除外部缓存(/mnt/sdcard/android/data/包名/cache)
	 */
	public static void cleanExternalCache(Context context) {
		// External cache is touched only when storage is mounted. A null directory from
		// getExternalCacheDir is handled by the helper's null check.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFilesByDirectory(context.getExternalCacheDir());
		}
	}

	/**
	 * 清除本应用的内部和外部缓存
	 */
	public static void cleanApplicationCache(Context context) {
		cleanInternalCache(context);
		cleanExternalCache(context);
	}

	/**
	 * 删除目录下的文件和子目录, 目录本身保留
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory == null || !directory.isDirectory()) {
			return;
		}
		File[] files = directory.listFiles();
		// listFiles can return null, for example on an I/O error, so the method stops there
		// instead of throwing.
		if (files == null) {
			return;
		}
		for (File item : files) {
			if (item.isDirectory()) {
				// A subdirectory is emptied first because File.delete fails on a directory that
				// still has entries. What delete returns is not checked.
				deleteFilesByDirectory(item);
			}
			item.delete();
		}
	}

}
