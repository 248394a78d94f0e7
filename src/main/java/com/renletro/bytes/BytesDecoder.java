/*
 * Renders a byte range as upper-case hex when mode is 0, or as US-ASCII text for any other mode.
 */
package com.renletro.bytes;

import java.nio.charset.Charset;

/**
 * 字节转文本
 */
public class BytesDecoder {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * @param mode 0 大写十六进制，1 ASCII 文本（去掉末尾的 0 和空格）
	 */
	public static String decode(byte[] data, int off, int mode, int len) {
		if (mode == 0) {
			StringBuilder sb = new StringBuilder(len * 2);
			for (int i = off; i < off + len; i++) {
				sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
			}
			return sb.toString();
		}
		int end = off + len;
		// Trims only trailing zero and space bytes, so "AB" followed by 00 20 decodes to "AB".
		while (end > off && (data[end - 1] == 0 || data[end - 1] == ' ')) {
			end--;
		}
		return new String(data, off, end - off, Charset.forName("US-ASCII"));
	}
}
