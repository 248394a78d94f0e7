/*
 * URL-encodes text as UTF-8, passing null through unchanged.
 */
package com.valvalio.ec.unidesk.jt.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL编码工具类
 */
public class EncodeUtil {

	/**
	 * 按UTF-8进行URL编码
	 */
	public static String enURLcode(String str) {
		if (str == null) {
			return null;
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were unsupported, the text would be returned unencoded.
			return str;
		}
	}

}
