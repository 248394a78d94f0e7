/*
 * Decrypts Base64 ciphertext with DESede in ECB mode and PKCS5 padding and returns the plaintext
 * as UTF-8. getKey turns any key string into exactly 24 bytes before decode1 initializes the
 * cipher. Malformed input makes Base64.decode or doFinal throw.
 */
package com.valvalio.ec.unidesk.jt.tool;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES 解密：云端读卡返回的证件内容为 Base64 文本，DESede/ECB/PKCS5Padding 加密。
 * 密钥为字符串的 UTF-8 字节，不足 24 字节右补 0，超出部分截去。
 */
public class Des33 {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private static final int KEY_LEN = 24;

	/**
	 * 解密
	 * @param encryptText Base64 密文
	 * @param key 密钥
	 * @return UTF-8 明文
	 */
	public static String decode1(String encryptText, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(key));
		byte[] decryptData = cipher.doFinal(Base64.decode(encryptText, Base64.DEFAULT));
		return new String(decryptData, "UTF-8");
	}

	private static SecretKey getKey(String key) throws Exception {
		byte[] keyBytes = new byte[KEY_LEN];
		// Example: a 10-byte key fills bytes 0 to 9 and leaves 10 to 23 zero, while a 30-byte key
		// keeps only its first 24 bytes.
		byte[] src = key.getBytes("UTF-8");
		System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, KEY_LEN));
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESedeKeySpec(keyBytes));
	}
}
