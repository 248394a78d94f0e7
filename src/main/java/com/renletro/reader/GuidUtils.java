/*
 * Lazily created singleton holding one current id, empty until newRandom first runs. Its methods
 * are synchronized, so every thread sees the latest id.
 */
package com.renletro.reader;

import java.util.UUID;

/**
 * 读卡流水号
 */
public class GuidUtils {

	private static GuidUtils instance;
	private String currentId = "";

	public static synchronized GuidUtils getInstance() {
		if (instance == null) {
			instance = new GuidUtils();
		}
		return instance;
	}

	/**
	 * 生成新的流水号（32 位十六进制）
	 */
	public synchronized void newRandom() {
		currentId = UUID.randomUUID().toString().replace("-", "");
	}

	public synchronized String getCurrentId() {
		return currentId;
	}
}
