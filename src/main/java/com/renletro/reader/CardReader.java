/*
 * Card reader contract: open and close return int codes, state changes go to a StateListener, and
 * each card step passes Apdu objects.
 */
package com.renletro.reader;

import com.renletro.protocol.Apdu;

/**
 * 身份证读卡模块（寻卡、认证、读信息、透传指令）
 */
public interface CardReader {
	void setStateAdapter(StateListener listener);

	int open(String param);

	int close();

	Apdu openId();

	Apdu authId(Apdu apdu);

	Apdu readInfo(Apdu apdu);

	Apdu transCmd(Apdu apdu);

	Apdu transmitAPDU(Apdu apdu);
}
