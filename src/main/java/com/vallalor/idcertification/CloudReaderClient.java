/*
 * Drives one identity-card read from start to finish. CloudReadCert stores the request fields in
 * an AuthInfo. ReadCard adds reader and phone details and asks mClient to authenticate. The login
 * callback saves the returned token and server list, then posts a message that starts the OTG, NFC
 * or Bluetooth read on a pooled worker thread. Results and failures go to readCardListener, which
 * stores the map in mResultMap and sets bGotResult; CloudReadCert polls that flag once a second
 * until it is set or Constant.TIME_OUT runs out. connect must come before disconnect and
 * getStatus, which branch on the stored connection way.
 */
package com.vallalor.idcertification;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.custom.CustomInterface;
import com.vallalor.idcertification.custom.SunriseApi;
import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudReaderClient {

	private NfcAdapter nfcAdapter;

	private String TAG = "CloudReaderClient";

	private CustomInterface mClient;
	private Tag mTag;
	/**
	 * Shared instance. Every constructor call overwrites it, so the latest instance wins, and
	 * clear sets it back to null.
	 */
	private static CloudReaderClient cloudReaderClient;

	private ProgressDialog progressDialog;

	private Context mContext;

	// 蓝牙 Message Code
	private final int BT_TAC = 222;
	/**
	 * Together with BT_TAC, message codes that mHandler maps to the OTG, NFC and Bluetooth read
	 * methods; the login callback picks one of them from mReaderType.
	 */
	private final int OTG_TAC = 111;
	private final int NFC_TAC = 333;

	/**
	 * Codes that make mHandler show the progress dialog with a title for the current step.
	 */
	private final int DIALOG_CONN = 0x01;
	private final int DIALOG_READ = 0x02;
	private final int DIALOG_CHECK = 0x03;
	private final int DIALOG_CERT = 0x04;
	private final int DIALOG_READ_DEVICEINFO = 0x05;

	/**
	 * Map returned by CloudReadCert; volatile because worker threads replace it while the caller
	 * polls.
	 */
	private volatile Map<String, Object> mResultMap = new HashMap<String, Object>();

	/**
	 * Set by the read-finished listener once mResultMap holds the outcome; reset before and after
	 * each CloudReadCert call.
	 */
	private volatile boolean bGotResult = false;
	private ExecutorService pool = Executors.newCachedThreadPool();

	private String redisIp = null;
	private String busiSerial = null;

	/**
	 * Progress of the current read: 1 while collecting device info, 2 after the auth request, 3
	 * once reading starts. A timeout reports it as stepFlag.
	 */
	private int mStep = 0;

	private AuthInfo mAuthInfo = new AuthInfo();
	private String mToken;
	private List<String> mServerList;
	private int mReaderType;

	public CloudReaderClient(Context context) {
		mContext = context;
		mClient = SunriseApi.getSunriseApiInstance(mContext);
		cloudReaderClient = this;

		Properties pro = new Properties();
		progressDialog = new ProgressDialog(mContext);

		if (Constant.RELEASE) {
			// get the server address and timeout value in the properties file
			try {
				InputStream is = getClass().getResourceAsStream("/IDCertification.properties");
				pro.load(is);
				Constant.AUTH_SERVER = pro.get("AUTH_SERVER").toString();
				Constant.TIME_OUT = Long.parseLong(pro.get("TIME_OUT").toString());
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			Constant.AUTH_SERVER = "http://auth-server.example:4001/api/v1/auth";
			// TIME_OUT is in milliseconds, since CloudReadCert compares it with differences of
			// currentTimeMillis.
			Constant.TIME_OUT = 30 * 1000;
		}
	}

	private interface OnReadCardListener {
		public void onReadFinish(Map map);
	}

	/**
	 * Lazily creates the shared instance; the context is used only on the first call or after
	 * clear has reset it.
	 */
	static CloudReaderClient getCloudReaderClientInstance(Context context) {
		if (cloudReaderClient == null) {
			cloudReaderClient = new CloudReaderClient(context);
		}
		return cloudReaderClient;
	}

	/**
	 * Opens the reader through mClient and remembers the way (1 OTG/USB, 2 NFC) for disconnect and
	 * getStatus. Any other value returns resultFlag -1, but mConnectWay is still stored first.
	 */
	public Map<String, Object> connect(int connectWay, NfcAdapter.ReaderCallback nfcCallBack) {
		Map<String, Object> result = new HashMap<String, Object>();
		mConnectWay = connectWay;
		if (connectWay == 0x02) {
			result = mClient.nfcConnect(nfcCallBack);
		} else if (connectWay == 0x01) {
			result = mClient.usbConnect();
		} else {
			int resultFlag = -1;
			String errorMsg = "读卡方式应为 1 - OTG; 2 - NFC.";
			result.put("resultFlag", resultFlag);
			result.put("errorMsg", errorMsg);
		}
		return result;
	}

	/**
	 * Closes whichever link connect last chose; before any connect, mConnectWay is 0 and takes the
	 * error branch.
	 */
	public Map<String, Object> disconnect() {
		Map<String, Object> result = new HashMap<String, Object>();
		if (mConnectWay == 0x01) {
			result = mClient.usbDisconnect();
		} else if (mConnectWay == 0x02) {
			result = mClient.nfcDisconnect();
		} else {
			int resultFlag = -1;
			String errorMsg = "读卡方式错误： " + mConnectWay + "读卡方式应为 1 - OTG; 2 - NFC.";
			result.put("resultFlag", resultFlag);
			result.put("errorMsg", errorMsg);
		}
		return result;
	}

	private int mConnectWay;

	public Map<String, Object> getStatus() {
		Map<String, Object> result = new HashMap<String, Object>();
		if (mConnectWay == 0x01) {
			result = mClient.usbCheckState();
		} else if (mConnectWay == 0x02) {
			// For NFC, resultFlag stays 0 even when NFC is missing or off; the problem shows only
			// as status -1 and errorMsg.
			int resultFlag = 0;
			String errorMsg = "";
			int status = 0;
			nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
			if (nfcAdapter == null) {
				errorMsg = "不支持NFC";
				status = -1;
			} else if (!nfcAdapter.isEnabled()) {
				errorMsg = "NFC未开启";
				status = -1;
			}
			result.put("resultFlag", resultFlag);
			result.put("errorMsg", errorMsg);
			result.put("status", status);
		} else {
			int resultFlag = -1;
			String errorMsg = "读卡方式错误： " + mConnectWay + "读卡方式应为 1 - OTG; 2 - NFC.";
			int status = -1;
			result.put("resultFlag", resultFlag);
			result.put("errorMsg", errorMsg);
			result.put("status", status);
		}
		return result;
	}

	public Map<String, Object> CloudReadCert(String appId, String timestamp, String nonce, String businessExt,
			String signature, int connectWay) {

		return CloudReadCert(appId, timestamp, nonce, businessExt, signature, connectWay, null);
	}

	/**
	 * Blocks the calling thread until the read finishes or times out. The read steps start through
	 * mHandler, which is bound to the Looper of the thread that built this object. Calling this
	 * from that same thread would hold those messages until the loop gives up.
	 */
	public Map<String, Object> CloudReadCert(String appId, String timestamp, String nonce, String businessExt,
			String signature, int connectWay, Tag tag) {
		JSONObject businessExtJson = null;
		try {
			businessExtJson = new JSONObject(businessExt);
			// busiSerial is replaced only when the JSON has that key; on bad JSON the error is
			// printed and the previous value stays.
			if (businessExtJson.has("busiSerial")) {
				busiSerial = businessExtJson.getString("busiSerial");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		mAuthInfo.setAppId(appId);
		mAuthInfo.setTimestamp(timestamp);
		mAuthInfo.setNonce(nonce);
		mAuthInfo.setBusinessExt(businessExt);
		mAuthInfo.setSignature(signature);
		// Registered before ReadCard, because ReadCard's failure path reports through this
		// listener.
		setOnReadCardListener(mreadCardListener);

		if (connectWay == 0x02) {
			this.mTag = tag;
		}

		// Cleared before starting, so a flag left over from an earlier call cannot end the wait at
		// once.
		bGotResult = false;
		ReadCard(mAuthInfo, connectWay);
		long start = System.currentTimeMillis();

		// Polls once a second. With TIME_OUT 30000 the loop checks about 31 times, and a finished
		// result may be seen up to one second late.
		while (true) {
			if (bGotResult) {
				break;
			} else {
				long end = System.currentTimeMillis();
				if (end - start >= Constant.TIME_OUT) {
					// On timeout these keys go into whatever map mResultMap currently holds, with
					// mStep showing how far the read got.
					mResultMap.put("resultFlag", -1);
					mResultMap.put("stepFlag", mStep + "");
					mResultMap.put("errorMsg", "超时");
					mResultMap.put("resultContent", "");
					break;
				}
			}

			try {
				Thread.sleep(1 * 1000);// 每隔1秒查询一次结果
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		bGotResult = false;
		return mResultMap;
	}

	/**
	 * Disconnects both link types regardless of mConnectWay, clears mClient's state and drops the
	 * shared instance, so the next getCloudReaderClientInstance builds a new one.
	 */
	public void clear() {
		mClient.usbDisconnect();
		mClient.nfcDisconnect();
		mClient.clear();
		if (progressDialog != null) {
			progressDialog = null;
		}
		cloudReaderClient = null;
	}

	OnReadCardListener mreadCardListener = new OnReadCardListener() {

		@Override
		public void onReadFinish(Map map) {
			// The map is stored before bGotResult is set, so the polling thread sees the full
			// result. resultFlag is read through toString, so Integer and String values both
			// parse, and success is tagged as step 4.
			mResultMap = map;
			int resultCode = Integer.valueOf(map.get("resultFlag").toString());
			if (resultCode == 0) {
				map.put("stepFlag", "4");
			}
			bGotResult = true;

		}

	};

	/**
	 * Runs on the caller's thread. It gathers reader and phone details into the cardReaderInfo
	 * JSON, then hands authInfo to mClient.auth, whose answer arrives in onLogInListener. A
	 * failure while collecting details ends the flow here and reports stepFlag 1.
	 */
	private void ReadCard(AuthInfo authInfo, int readerType) {
		mStep = 1;
		mReaderType = readerType;
		// 获取设备信息
		try {
			mHandler.sendEmptyMessage(DIALOG_READ_DEVICEINFO);
			ReaderProperty readerProperty = mClient.getDevicesProperty(readerType);
			JSONObject readerInfoObj = new JSONObject();
			// 读卡器信息
			readerInfoObj.put("cardReaderManufacturerName", readerProperty.Name);
			readerInfoObj.put("cardReaderModel", readerProperty.Model);
			readerInfoObj.put("cardReaderMac", readerProperty.SerialNumber);
			readerInfoObj.put("cardReaderVersion", readerProperty.Version);
			readerInfoObj.put("cardReaderProductionTime", readerProperty.Date);
			readerInfoObj.put("networkType", readerProperty.NetWork);
			readerInfoObj.put("connectWay", readerProperty.readerType);
			// SDK版本
			readerInfoObj.put("SDKVersion", Constant.SDKVersion);

			readerInfoObj.put("terminalType", "Android");

			// 手机操作系统
			readerInfoObj.put("osType", android.os.Build.VERSION.RELEASE);
			// 手机型号
			readerInfoObj.put("deviceModel", android.os.Build.MODEL);

			// 手机IMEI序列号
			TelephonyManager mTelephonyMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The IMEI needs the phone-state permission and is closed to ordinary apps from Android 10
			// on (SecurityException); then the ANDROID_ID is reported instead.
			String serial;
			try {
				serial = mTelephonyMgr.getDeviceId();
			} catch (SecurityException e) {
				serial = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			readerInfoObj.put("deviceSerial", serial);

			String cardReaderInfo = readerInfoObj.toString();
			authInfo.setCardReaderInfo(cardReaderInfo);
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			e.printStackTrace();
			Log.e(TAG, "读取设备信息失败：" + e.toString());
			// This failure map holds String values, while later steps put Integer flags.
			Map<String, String> resultMap = new HashMap<String, String>();
			resultMap.put("stepFlag", "1");
			resultMap.put("resultFlag", "-1");
			resultMap.put("errorMsg", "读取设备信息失败：" + e.toString());
			readCardListener.onReadFinish(resultMap);
			return;
		}
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		// Set before auth is called so that the login answer reaches onLogInListener.
		mClient.setOnLogInListener(onLogInListener);
		mHandler.sendEmptyMessage(DIALOG_CERT);

		mClient.auth(authInfo);

		mStep = 2;
	}

	CustomInterface.OnLogInListener onLogInListener = new CustomInterface.OnLogInListener() {

		@Override
		public void onLoginFinish(Map map) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A map without resultFlag is ignored, which leaves CloudReadCert to time out.
			if (map.containsKey("resultFlag")) {
				// resultFlag is cast to String here, unlike the read listener, which accepts any
				// type.
				int login_result = Integer.parseInt((String) map.get("resultFlag"));
				if (login_result == 0) {
					String resultContent = map.get("resultContent").toString();

					JSONObject resultJSon = null;
					try {
						resultJSon = new JSONObject(resultContent);
						mToken = resultJSon.getString("token");
						if (resultJSon.has("redisIp")) {
							redisIp = resultJSon.getString("redisIp");
						}
						String ip = resultJSon.getString("ip");
						mServerList = new ArrayList<String>();
						// The ip field is a comma-separated list, so "a,b" becomes the server list
						// [a, b]. redisIp is set only when present, so an earlier value stays
						// otherwise.
						String ipList[] = ip.split(",");
						for (int i = 0; i < ipList.length; i++) {
							mServerList.add(ipList[i]);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The read method is chosen by the type passed to ReadCard: 1 OTG, 2 NFC, 3
					// Bluetooth. Any other value posts nothing, and the caller waits for the
					// timeout. This is reached even if the JSON parsing above failed.
					if (mReaderType == 0x01) {
						mHandler.sendEmptyMessage(OTG_TAC);
					} else if (mReaderType == 0x02) {
						mHandler.sendEmptyMessage(NFC_TAC);
					} else if (mReaderType == 0x03) {
						mHandler.sendEmptyMessage(BT_TAC);
					}
				} else {
					Map<String, Object> resultMap = new HashMap<String, Object>();
					resultMap.put("stepFlag", 2);
					resultMap.put("resultFlag", -1);
					resultMap.put("errorMsg", "auth failed," + map.get("errorMsg").toString());
					readCardListener.onReadFinish(resultMap);
				}
			}
		}
	};

	/**
	 * Bound to the Looper of the thread that constructs this object; it starts the read methods
	 * and updates the dialog on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case OTG_TAC:// otg读卡接口
				otgReadCard();
				break;
			case DIALOG_CONN:
				mDialogShow("连接设备...");
				break;
			case DIALOG_READ:
				mDialogShow("读取中...");
				break;
			case DIALOG_CHECK:
				mDialogShow("检查设备...");
				break;
			case DIALOG_CERT:
				mDialogShow("安全认证中...");
				break;
			case NFC_TAC:
				nfcReadCard(mTag);
				break;
			case DIALOG_READ_DEVICEINFO:
				mDialogShow("读取设备信息...");
				break;
			case BT_TAC:
				btReadCard();
				break;
			}
		}

		// Shows the dialog only when Constant.DIALOG_ISSHOW is set; the same dialog is reused with
		// a new title for each step.
		private void mDialogShow(String string) {
			if (Constant.DIALOG_ISSHOW) {
				if (progressDialog != null) {
					progressDialog.setTitle(string);
					progressDialog.show();
				}
			}
		}
	};

	/**
	 * Returns true as soon as any network reported by the system is CONNECTED; false when there is
	 * none or the service is unavailable.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			if (networkInfo != null && networkInfo.length > 0) {
				for (int i = 0; i < networkInfo.length; i++) {
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Static, so every instance shares one listener; CloudReadCert sets it on each call.
	 */
	private static OnReadCardListener readCardListener;

	private void setOnReadCardListener(OnReadCardListener onread) {
		readCardListener = onread;
	}

	/**
	 * Runs the NFC read on a pool thread with the tag saved by CloudReadCert. A null result
	 * reports nothing, so the caller then waits for the timeout.
	 */
	void nfcReadCard(final Tag tag) {
		mStep = 3;
		mHandler.sendEmptyMessage(DIALOG_READ);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = mClient.nfcReadCard(mToken, mServerList, tag, redisIp, busiSerial);
				if (map != null) {
					if (readCardListener != null) {
						readCardListener.onReadFinish(map);
					}
				}
				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}
		});
	}

	private void btReadCard() {
		mStep = 3;
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = null;
				// Looper.prepare gives the pool thread a Looper. Cached threads are reused, and
				// prepare throws on a thread that already has one, hence the catch.
				try {
					Looper.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Posted from the worker, so the dialog update still runs on mHandler's thread.
				mHandler.sendEmptyMessage(DIALOG_READ);

				map = mClient.btReadCard(mToken, mServerList, redisIp, busiSerial);

				if (readCardListener != null) {
					readCardListener.onReadFinish(map);
				}

				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}
		});
	}

	private void otgReadCard() {
		mStep = 3;
		mHandler.sendEmptyMessage(DIALOG_CHECK);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = null;

				try {
					Looper.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The state-check result is overwritten by the connect result; only the connect
				// outcome decides.
				map = mClient.usbCheckState();
				mHandler.sendEmptyMessage(DIALOG_CONN);
				map = mClient.usbConnect();

				// Success requires resultFlag to equal the String "0". Any other value, including
				// an Integer 0, reports a connection failure with stepFlag 3.
				if (!map.get("resultFlag").equals("0")) {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					if (readCardListener != null) {
						Map<String, Object> resultMap = new HashMap<String, Object>();
						resultMap.put("resultFlag", -1);
						resultMap.put("errorMsg", "连接设备失败！");
						resultMap.put("stepFlag", "3");
						
						readCardListener.onReadFinish(resultMap);
					}
				} else {
					mHandler.sendEmptyMessage(DIALOG_READ);
					map = mClient.usbReadCard(mToken, mServerList, redisIp, busiSerial);

					if (readCardListener != null) {
						readCardListener.onReadFinish(map);
					}

					if (progressDialog != null) {
						progressDialog.cancel();
					}
				}
			}
		});
	}
}
