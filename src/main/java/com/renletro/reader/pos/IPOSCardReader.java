/*
 * Operations a POS terminal offers for finding and powering contact IC cards, exchanging APDUs
 * with them, and finding ID cards through an NFC reader callback.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;

/**
 * POS 终端读卡（接触式 IC 卡与非接身份证）
 */
public interface IPOSCardReader {
	void init();

	boolean findICCard();

	boolean findIDCard(NfcAdapter.ReaderCallback callback);

	void stopFindICCard();

	void stopFindIDCard();

	void icCardPowerOff();

	boolean icCardPowerOn();

	byte[] icCardTransmitApdu(byte[] apdu);

	boolean isConnected();

	byte[] transceive(byte[] data);
}
