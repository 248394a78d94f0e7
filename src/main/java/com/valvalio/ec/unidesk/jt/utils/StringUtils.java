/*
 * Text helpers: whitespace-aware emptiness checks, reading a TextView's text, appending the Uname
 * query parameter and computing an MD5 digest.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.widget.TextView;

import java.security.MessageDigest;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * 判断字符串是否为空(null, "" 或只有空白)
	 */
	public static boolean isEmpty(String str) {
		// A string containing only spaces or tabs counts as empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 取控件中去掉首尾空白的文字
	 */
	public static String getText(TextView view) {
		if (view == null || view.getText() == null) {
			return "";
		}
		return view.getText().toString().trim();
	}

	/**
	 * 在url后附加鉴权信息Uname
	 */
	public static String makeUrl(String url, String uname) {
		if (url == null) {
			return null;
		}
		String value = uname == null ? "" : uname;
		return url + (url.contains("?") ? "&" : "?") + "Uname=" + EncodeUtil.enURLcode(value);
	}

	/**
	 * MD5摘要, 32位小写十六进制
	 */
	public static String MD5Encode(String origin) {
		if (origin == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(origin.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each of the 16 digest bytes becomes two lowercase hex digits, so the result is
				// always 32 characters long.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Failures are logged and reported to the caller as null, the same result as for null
			// input.
			Log.e("StringUtils", "MD5Encode failed", e);
			return null;
		}
	}

}
