/*
 * Encrypts text with single DES in CBC mode, using the first 8 UTF-8 bytes of the key both as the
 * key and as the IV. It returns the ciphertext as uppercase hex, so the result is URL-safe without
 * further escaping. Every failure is logged and reported to the caller as null.
 */
package com.valvalio.ec.unidesk.jt.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES加密(DES/CBC/PKCS5Padding, 向量同密钥), 结果为大写十六进制, 可直接放进uri
 */
public class DESEncryptUtil {

	public static final String TAG = "DESEncryptUtil";

	/**
	 * @param data 明文
	 * @param key 密钥(取前8字节)
	 * @return 密文的十六进制文本, 出错时为null
	 */
	public static String encrypt(String data, String key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			byte[] keyBytes = key.getBytes("UTF-8");
			DESKeySpec dks = new DESKeySpec(keyBytes);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(dks);
			byte[] ivBytes = new byte[8];
			// A key shorter than 8 UTF-8 bytes makes DESKeySpec or this copy throw, and the catch
			// below then returns null.
			System.arraycopy(keyBytes, 0, ivBytes, 0, 8);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] bytes = cipher.doFinal(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Each byte becomes exactly two uppercase hex digits, for example -1 becomes 0xff
				// and then "FF", so the output is twice the ciphertext length.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "encrypt failed", e);
			return null;
		}
	}

}
