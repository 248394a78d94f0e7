/*
 * Stand-in for the POS terminal SDK's com.pos.sdk.card.PosCardManager (the terminal's built-in
 * contact/contactless card slot). This build has no POS hardware, so the stand-in is a terminal
 * with no card in its field: power-on/reset and APDU exchange fail, removing the card succeeds.
 * Only the members the project calls (JBPosNFC, com.renletro.n.PosDeviceHub).
 */
package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.utils.PosByteArray;

public class PosCardManager {

	/** Result code: success. */
	public static final int RESULT_OK = 0;
	/** Result code: no card in the field. */
	public static final int RESULT_NO_CARD = -1;

	private static PosCardManager instance;

	public static synchronized PosCardManager getDefault() {
		if (instance == null) {
			instance = new PosCardManager();
		}
		return instance;
	}

	/** Powers the card in the field on and resets it. */
	public int resetCard() {
		return RESULT_NO_CARD;
	}

	/** Powers the card off; "picccard-mode" in the bundle picks the slot. */
	public int removeCard(Bundle bundle) {
		return RESULT_OK;
	}

	/**
	 * Sends an APDU to the card. On success rspData.buffer holds the card's answer (and rspLen.buffer
	 * its length bytes when the terminal reports them).
	 */
	public int transmitApduToCard(byte[] apdu, int apduLen, PosByteArray rspLen, PosByteArray rspData) {
		return RESULT_NO_CARD;
	}
}
