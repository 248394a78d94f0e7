/*
 * Reads cards on a POS terminal through two SDK paths. IC card power and APDU traffic go through
 * the PosCardManager obtained in init, and card search and raw transceive go through the card
 * device from PosDeviceHub. findIDCard starts a search with a 60000 timeout that reports back
 * asynchronously. On success it calls the stored NFC ReaderCallback once with a null tag and then
 * clears it, and on error it stops the search. init must run before icCardPowerOn and
 * icCardPowerOff.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.l.ResultCallback;
import com.renletro.n.PosDeviceHub;
import com.renletro.reader.AppLog;
import com.renletro.util.HexUtil;

public class JBPosNFC implements IPOSCardReader {

	private PosCardManager mPosCardManager;
	String TAG = this.getClass().getName();
	/**
	 * Shared between findIDCard and its async success handler. findICCard reuses whatever is
	 * stored here, which is null after a successful find.
	 */
	NfcAdapter.ReaderCallback nfcCallBack = null;
	@Override
	public void init() {
		mPosCardManager = PosCardManager.getDefault();
	}

	@Override
	public boolean findICCard() {
		return findIDCard(nfcCallBack);
	}

	@Override
	public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
		// true only means the search started without an Exception; whether a card was found
		// arrives later through the callbacks. A Throwable that is not an Exception is swallowed
		// and still returns true.
		boolean result = true;
		nfcCallBack = callback;
		try {
			PosDeviceHub.getInstance().getCardDevice().findCard(60000, new ResultCallback() {
				@Override
				public void onError(int i, String s) {
					Log.d(TAG,"身份证寻卡失败");

					try {
						PosDeviceHub.getInstance().getCardDevice().stopFindCard();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onSuccess(int i) {
					Log.d(TAG,"身份证寻卡成功");
					if(nfcCallBack != null) {
						nfcCallBack.onTagDiscovered(null);
					}
					// Cleared so that each stored callback fires at most once per search.
					nfcCallBack = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} catch (Throwable e) {

		}
		return result;
	}

	@Override
	public void stopFindICCard() {
		stopFindIDCard();
	}

	@Override
	public void stopFindIDCard() {

	}

	@Override
	public void icCardPowerOff() {
		Bundle bundle = new Bundle();
		bundle.putString("picccard-mode", "h");
		mPosCardManager.removeCard(bundle);
	}

	@Override
	public boolean icCardPowerOn() {
		boolean result = true;
		int resultCode = mPosCardManager.resetCard();
		// Only a reset code of 0 counts as powered on; any other code returns false.
		if(resultCode == 0) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public byte[] icCardTransmitApdu(byte[] apdu) {
		byte[] result = null;

		try {
			if(mPosCardManager != null) {
				PosByteArray RspDataLen = new PosByteArray();
				PosByteArray RspData = new PosByteArray();
				mPosCardManager.transmitApduToCard(apdu, apdu.length, RspDataLen, RspData);
				// When the SDK fills RspDataLen, its bytes are placed before the response bytes.
				// For example, 2 length bytes and 10 data bytes give a 12-byte result; otherwise
				// only RspData.buffer is returned.
				if(RspDataLen.buffer != null) {
					result = new byte[RspDataLen.buffer.length+RspData.buffer.length];
					System.arraycopy(RspDataLen.buffer,0,result,0,RspDataLen.buffer.length);
					System.arraycopy(RspData.buffer,0,result,RspDataLen.buffer.length,RspData.buffer.length);
				} else {
					result = RspData.buffer;
				}

				AppLog.log(HexUtil.toHexString(result, 0, 0, result.length));
			}
		} catch (Exception e) {
			AppLog.log(e.getMessage());
			if (result != null) {
				AppLog.log(HexUtil.toHexString(result, 0, 0, result.length));
			}
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public boolean isConnected() {
		// Always reports connected, without asking the device.
		return true;
	}

	@Override
	public byte[] transceive(byte[] data) {
		byte[] buffer = null;
		try {
			PosByteArray RspData = new PosByteArray();
			RspData = PosDeviceHub.getInstance().getCardDevice().transceive(data);
			buffer = RspData.buffer;
			// response is returned with one extra trailing zero byte
			byte[] resultBuffer = new byte[buffer.length+1];
			// For a 5-byte response this returns 6 bytes. If the device call throws, the method
			// returns null.
			System.arraycopy(buffer, 0, resultBuffer, 0, resultBuffer.length-1);
			buffer = resultBuffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}
}
