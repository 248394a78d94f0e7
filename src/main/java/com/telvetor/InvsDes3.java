/*
 * Triple DES in CBC mode without padding; encryption pads the input with zero bytes itself, and
 * every failure is thrown to the caller.
 */
package com.telvetor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES-CBC，不带填充：加密时明文末尾补 0x00 到 8 的倍数，解密要求密文为 8 的倍数。
 * 密钥 16 字节（K1K2，按 K1K2K1 使用）或 24 字节；iv 为 null 时用 8 字节 0。
 */
public class InvsDes3 {

	private static final String TRANSFORMATION = "DESede/CBC/NoPadding";

	public static byte[] des3EncodeCBC(byte[] key, byte[] keyiv, byte[] data) throws Exception {
		// Rounds up to a multiple of 8: 13 bytes become 16 and 16 stay 16; the zero bytes remain
		// in the decrypted output.
		byte[] padded = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(key), getIv(keyiv));
		return cipher.doFinal(padded);
	}

	public static byte[] des3DecodeCBC(byte[] key, byte[] keyiv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(key), getIv(keyiv));
		// Data whose length is not a multiple of 8 makes doFinal throw.
		return cipher.doFinal(data);
	}

	private static SecretKey getKey(byte[] key) throws Exception {
		byte[] keyBytes = new byte[24];
		if (key.length == 16) {
			System.arraycopy(key, 0, keyBytes, 0, 16);
			// Copies K1 into the third slot to make K1K2K1.
			System.arraycopy(key, 0, keyBytes, 16, 8);
		} else if (key.length == 24) {
			System.arraycopy(key, 0, keyBytes, 0, 24);
		} else {
			throw new IllegalArgumentException("3DES密钥长度错误:" + key.length);
		}
		return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(keyBytes));
	}

	private static IvParameterSpec getIv(byte[] keyiv) {
		// A given iv is passed as is; the cipher rejects one that is not 8 bytes.
		return new IvParameterSpec(keyiv == null ? new byte[8] : keyiv);
	}
}
