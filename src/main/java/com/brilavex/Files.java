/*
 * Reads and deletes files by name inside the app's private files directory of the given Context.
 * ReadByteToBuf throws IOException if the file cannot be opened.
 */
package com.brilavex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 应用私有目录(filesDir)下的文件读写
 */
public class Files {

	private Context mContext;

	public Files(Context context) {
		mContext = context;
	}

	/**
	 * 读文件内容到 buf，最多 buf.length 字节，返回读到的字节数
	 */
	public int ReadByteToBuf(String fileName, byte[] buf) throws IOException {
		FileInputStream fis = new FileInputStream(new File(mContext.getFilesDir(), fileName));
		try {
			int total = 0;
			// Loops because a single read may return fewer bytes than asked. It stops at end of
			// file, so a shorter file yields a count below buf.length.
			while (total < buf.length) {
				int n = fis.read(buf, total, buf.length - total);
				if (n < 0) {
					break;
				}
				total += n;
			}
			return total;
		} finally {
			fis.close();
		}
	}

	public boolean DeleteFile(String fileName) {
		return new File(mContext.getFilesDir(), fileName).delete();
	}
}
