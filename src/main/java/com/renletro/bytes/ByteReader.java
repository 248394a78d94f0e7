package com.renletro.bytes;

/**
 * 从字节数组读整数
 */
public class ByteReader {

	/**
	 * @param littleEndian true 低字节在前，false 高字节在前
	 * @param len 1 到 4 字节
	 */
	public static int toInt(boolean littleEndian, int off, int len, byte[] data) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			int b = data[off + (littleEndian ? len - 1 - i : i)] & 0xff;
			value = (value << 8) | b;
		}
		return value;
	}
}
