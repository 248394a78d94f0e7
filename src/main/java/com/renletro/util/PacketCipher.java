/*
 * Decrypts ECB data with PKCS5 padding, choosing DES or triple DES by key length.
 */
package com.renletro.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 证件数据解密：3DES（DESede/ECB/PKCS5Padding），16 字节密钥按 K1K2K1 使用；8 字节密钥用 DES。
 */
public class PacketCipher {

	/**
	 * @return 明文；密钥或数据不对时返回 null
	 */
	public byte[] decrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher;
			SecretKeySpec keySpec;
			if (key.length == 8) {
				cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				keySpec = new SecretKeySpec(key, "DES");
			} else {
				byte[] k = new byte[24];
				System.arraycopy(key, 0, k, 0, 16);
				// A 24-byte key is used whole; any other length from 16 up takes its first 8 bytes
				// as the third key, so 16 bytes become K1K2K1. Shorter keys throw here and end in
				// null.
				System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
				cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
				keySpec = new SecretKeySpec(k, "DESede");
			}
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
