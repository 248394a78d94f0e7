/*
 * Creates a cache directory path on demand, including missing parent directories.
 */
package com.valvalio.ec.unidesk.jt.utils.cache;

import java.io.File;

/**
 * 缓存目录相关的文件操作
 */
public class FileHelper {

    /**
     * <b>function:</b> 创建目录（含上级目录），目录已存在或创建成功时返回true
     * @namespace FileHelper
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            return true;
        }
        // mkdirs returns false if creation fails, or if a regular file already occupies the path,
        // since isDirectory was false.
        return dir.mkdirs();
    }
}
