/*
 * Converts between byte arrays and upper-case hex text.
 */
package com.renletro.util;

/**
 * 十六进制转换
 */
public class HexUtil {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 十六进制串转字节（忽略空格，奇数长度时忽略最后一个字符）；null 返回空数组
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		String s = hex.replace(" ", "");
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Non-hex characters make parseInt throw NumberFormatException; "0A 1B" gives {0x0A,
			// 0x1B} and "ABC" gives {0xAB}.
			out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}

	/**
	 * 字节转大写十六进制
	 * @param spaced 0 紧凑（可再经 hexToBytes 还原），1 每字节后加空格（日志用）
	 */
	public static String toHex(byte[] data, int spaced, int offset, int length) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(length * 3);
		// Stops at the end of data, so a length running past it yields a shorter string rather
		// than an exception.
		for (int i = offset; i < offset + length && i < data.length; i++) {
			// Masking after the shift gives the right digits for negative bytes: -1 becomes "FF".
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
			if (spaced != 0) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	public static String bytesToHex(byte[] data, int spaced, int offset, int length) {
		return toHex(data, spaced, offset, length);
	}

	public static String toHexString(byte[] data, int spaced, int offset, int length) {
		return toHex(data, spaced, offset, length);
	}
}
