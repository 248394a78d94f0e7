/*
 * Static byte helpers: hex encoding, hex decoding, and an array copy that takes the destination
 * first.
 */
package com.brilavex;

/**
 * 字节工具
 */
public class Util {

	/**
	 * 前 len 个字节转为大写十六进制串，无分隔符
	 */
	public static String toHexStringNoSpace(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// Masking after the shift drops the sign extension: byte 0xAB (-85) gives the digits A
			// and B.
			sb.append(Character.forDigit((data[i] >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(data[i] & 0x0F, 16));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * 十六进制串转字节，奇数长度时忽略最后一个字符
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		int len = hex.length() / 2;
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++) {
			// Each pair of characters parses as base 16, so "0aff" gives {0x0A, 0xFF}; a non-hex
			// pair throws NumberFormatException.
			out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}

	public static void memcpy(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}
}
