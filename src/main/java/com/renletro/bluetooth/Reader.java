/*
 * Holds one key array, stored and returned as the same reference.
 */
package com.renletro.bluetooth;

/**
 * 读卡器会话密钥：读卡前由服务器按读卡器序列号下发（0x0B 交换），开启读卡会话时出示。
 */
public class Reader {

	private byte[] key;

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] getKey() {
		return key;
	}
}
