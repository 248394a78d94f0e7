/*
 * Maps a URL to a cache file named by the URL's hashCode inside a folder under external storage,
 * and lets callers get, test, delete or wipe those files. Every path is built by getSavePath on
 * top of getCacheDir, which creates the folder on demand, so the static helpers and the instance
 * methods share one directory. clearCache instead uses the directory captured when the instance
 * was built.
 */
package com.valvalio.ec.unidesk.jt.utils.cache;

import android.os.Environment;

import java.io.File;

public class FileCache {

    /**
     * Computed once per instance, and getCacheDir also creates the folder as a side effect.
     */
    private String dirString = getCacheDir();

    public FileCache() {
        FileHelper.createDirectory(dirString);
    }

    /**
     * <b>function:</b> 根据url的hashcode 获取缓存路径
     * @namespace FileCache
     */
    public File getFile(String url) {
        return new File(getSavePath(url));
    }

    /**
     * <b>function:</b> 清除url的缓存文件
     * @namespace FileCache
     * @param url
     */
    public void delFile(String url) {
        File f = new File(getSavePath(url));
        if (f.isFile() && f.exists()) {
            f.delete();
        }
    }

    public static String getSavePath(String url) {
        String dirString;
        // Different URLs with equal hashCodes map to the same file, and a negative hash gives a
        // name such as "-42".
        String filename = String.valueOf(url.hashCode());
        dirString = new StringBuilder().append(getCacheDir()).append(filename).toString();
        return dirString;
    }

    public static String getCacheDir() {
        // The trailing slash lets getSavePath append the file name with no separator.
        String filepath = new StringBuilder().append(Environment.getExternalStorageDirectory().toString()).append("/UniDesk/cache/").toString();
        File dir = new File(filepath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return filepath;
    }

    /**
     * <b>function:</b> 清除全部缓存
     * @namespace FileCache
     */
    public boolean clearCache() {
        boolean flag = false;
        File dir = new File(dirString);
        // A missing directory counts as already cleared, so the result is true.
        if (!dir.exists()) {
            flag = true;
        }
        if (dir.exists()) {
            File[] files = dir.listFiles();
            int imgCacheFileDelCount = 0;
            for (File imageCacheFile : files) {
                if (imageCacheFile.delete()) {
                    imgCacheFileDelCount++;
                }
            }
            // Stays false only when at least one listed file failed to delete; for example 3 files
            // with 2 deleted gives 3 > 0 and 2 < 3, so the flag stays false, while an empty folder
            // gives true.
            if (!(files.length > 0 && imgCacheFileDelCount < files.length)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * <b>function:</b> 判断url 是否有缓存文件
     * @param url
     */
    public static boolean isExists(String url) {
        boolean result = false;
        File f = new File(getSavePath(url));
        if (f != null && f.exists()) {
            result = true;
        }

        return result;
    }
}
