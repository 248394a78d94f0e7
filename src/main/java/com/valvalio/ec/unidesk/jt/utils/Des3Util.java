/*
 * Encrypts and decrypts text with Triple DES in CBC mode, using a fixed key and IV and carrying
 * ciphertext as Base64. Both methods build a fresh Cipher and key on every call. Every failure,
 * including a null argument, reaches the caller as a thrown exception.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES加解密(DESede/CBC/PKCS5Padding, Base64文本), 与服务端约定同一密钥和向量
 */
public class Des3Util {

	// 密钥(24字节)
	private final static String secretKey = "unidesk@valvalio#jt$2015";
	// 向量(8字节)
	private final static String iv = "01234567";
	// 加解密统一使用的编码方式
	private final static String encoding = "utf-8";

	private static Key getKey() throws Exception {
		// DESedeKeySpec requires at least 24 key bytes and uses only the first 24.
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes(encoding));
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		return keyfactory.generateSecret(spec);
	}

	/**
	 * 3DES加密
	 * @param plainText 普通文本
	 * @return Base64文本
	 */
	public static String encode(String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes(encoding));
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), ips);
		byte[] encryptData = cipher.doFinal(plainText.getBytes(encoding));
		// NO_WRAP produces a single line with no embedded newlines.
		return Base64.encodeToString(encryptData, Base64.NO_WRAP);
	}

	/**
	 * 3DES解密
	 * @param encryptText Base64文本
	 * @return 普通文本
	 */
	public static String decode(String encryptText) throws Exception {
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes(encoding));
		cipher.init(Cipher.DECRYPT_MODE, getKey(), ips);
		// DEFAULT decoding accepts both wrapped and unwrapped Base64, so output from encode
		// round-trips. Ciphertext with the wrong padding or key fails inside doFinal.
		byte[] decryptData = cipher.doFinal(Base64.decode(encryptText, Base64.DEFAULT));
		return new String(decryptData, encoding);
	}

}
