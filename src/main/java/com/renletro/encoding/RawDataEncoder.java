/*
 * Encodes bytes as a single Base64 line using Android Base64, with no line breaks added.
 */
package com.renletro.encoding;

import android.util.Base64;

/**
 * 原始证件数据的文本形式（Base64，无换行）
 */
public class RawDataEncoder {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
