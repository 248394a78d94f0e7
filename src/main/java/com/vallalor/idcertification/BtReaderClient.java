/*
 * Wraps the SunriseApi Bluetooth connection and the cloud reader client. connectBt() and
 * disconnectBt() go through the API, and cloudReadCert() runs one cloud read with the Bluetooth
 * reader type. mStateListener turns reader states into onBtState calls, staying silent while a
 * read is running.
 */
package com.vallalor.idcertification;

import android.content.Context;

import com.renletro.reader.StateListener;
import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.custom.SunriseApi;

import java.util.Map;

/**
 * 森锐蓝牙读卡器：连接读卡器后经 CloudReaderClient 云端读卡（认证、经读卡器转发指令、取回加密的证件内容）。
 */
public class BtReaderClient {

	public interface IClientCallBack {
		void onBtState(boolean is_connect);
	}

	private SunriseApi mApi;
	private CloudReaderClient mCloudClient;
	private IClientCallBack mCallBack;
	/** 读卡过程中读卡器会被重新连接、断开，这期间不报告连接状态 */
	private volatile boolean mReading = false;
	/**
	 * Tracks whether a connected state was last reported, so state 0 reaches the callback only
	 * after a reported connect, and only once.
	 */
	private volatile boolean mLinkUp = false;

	private final StateListener mStateListener = new StateListener() {
		@Override
		public void stateChanged(int state) {
			// Read once into a local so a concurrent setCallBack cannot swap it between the null
			// check and the call.
			IClientCallBack callBack = mCallBack;
			if (mReading || callBack == null) {
				return;
			}
			if (state == 3) {
				mLinkUp = true;
				callBack.onBtState(true);
			} else if (state == 0 && mLinkUp) {
				mLinkUp = false;
				callBack.onBtState(false);
			}
		}
	};

	public BtReaderClient(Context context) {
		mCloudClient = CloudReaderClient.getCloudReaderClientInstance(context);
		mApi = SunriseApi.getSunriseApiInstance(context);
	}

	public void setCallBack(IClientCallBack callBack) {
		mCallBack = callBack;
	}

	public boolean connectBt(String mac) {
		Map<String, Object> result = mApi.btConnect(mac, mStateListener);
		// The flag may be a string or a number; String.valueOf makes both "0" and 0 count as
		// success, and a missing flag fails.
		return "0".equals(String.valueOf(result.get(Constant.RESULT_MAP_KEY_FLAG)));
	}

	/**
	 * 云端读卡，返回 resultFlag、errorMsg、resultContent（以渠道 3DES 密钥加密的证件 XML）
	 */
	public Map cloudReadCert(String appId, String timestamp, String nonce, String businessExt, String signature) {
		mReading = true;
		try {
			return mCloudClient.CloudReadCert(appId, timestamp, nonce, businessExt, signature, Constant.READER_TYPE_BT);
		} finally {
			// Cleared in finally so state reports resume even when the read throws.
			mReading = false;
		}
	}

	public void disconnectBt() {
		mApi.btDisconnect();
	}

	public void clear() {
		mCloudClient.clear();
	}
}
