/*
 * Receives a card read's raw text, photo and parsed result, plus the inherited network delay
 * updates.
 */
package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

/**
 * 读卡结果回调
 */
public interface IdInfoListener extends NetDelayListener {
	/** 256 字节文字信息 */
	void idInfoText(byte[] text);

	/** 照片数据 */
	void idImage(byte[] image);

	void idInfo(IdentityCardZ info);
}
