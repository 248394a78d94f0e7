/*
 * Reads a Chinese ID card through a remote decode server, using one of three links: the phone's
 * own NFC, a Bluetooth reader or a USB OTG reader. The auth result supplies the token and the
 * server list. Each read method turns that list into ReaderServerInfo entries, loads the shared
 * request settings, and lets the server drive the card through a driver or a card channel. Every
 * result comes back as the same flag/message/content map built by result(). The drivers report
 * state and card data through listener callbacks that write volatile fields. The read methods then
 * read those fields after the driver call returns.
 */
package com.vallalor.idcertification.custom;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.util.Log;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.DeviceIdentity;
import com.renletro.reader.GuidUtils;
import com.renletro.reader.IdInfoListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.OtgReaderDriver;
import com.renletro.reader.ReaderDriver;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.RetryPolicy;
import com.renletro.reader.ServerAttempt;
import com.renletro.reader.ServerSession;
import com.renletro.reader.StateListener;
import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 森锐云端读卡：认证服务器签发 token 与解码服务器地址，读卡时手机（NFC）或读卡器（蓝牙、OTG）
 * 在解码服务器与身份证之间转发指令（ServerSession），服务器把证件内容加密后交回，由调用方解密。
 * 认证：POST JSON {appId, timestamp, nonce, businessExt, signature, cardReaderInfo} 到 Constant.AUTH_SERVER，
 * 应答 JSON {resultFlag:"0", errorMsg, resultContent:{token, ip:"host:port,...", redisIp}}。
 */
public class SunriseApi implements CustomInterface {

	private static final String TAG = "SunriseApi";
	/**
	 * Account name copied into every ManagerInfo, both the shared one and the per-read one built
	 * for NFC.
	 */
	private static final String ACCESS_ACCOUNT = "china_telecom";
	private static final String MANUFACTURER = "SUNRISE";
	/**
	 * Applied as both the connect timeout and the read timeout of the auth request, in
	 * milliseconds.
	 */
	private static final int AUTH_TIME_OUT = 10000;
	/**
	 * Read by mRetryPolicy, which allows another try while the try count is at most this value.
	 */
	private static final int MAX_TRY = 3;

	/**
	 * Lazily created process-wide instance. clear() drops it, so the next getSunriseApiInstance
	 * call builds a fresh one.
	 */
	private static SunriseApi instance;

	/**
	 * Replaced on every getSunriseApiInstance call. NFC, USB, device-id and network lookups all
	 * use whichever context was passed last.
	 */
	private Context mContext;
	private OnLogInListener mLogInListener;
	/** 读卡器不解码（无密钥），服务器结果原样交回 */
	private final ManagerInfo mManagerInfo = new ManagerInfo().accessAccount(ACCESS_ACCOUNT);
	/**
	 * Written by the idInfo callback on the driver's thread and read by cardResult after the
	 * driver returns, hence volatile. prepareRead nulls it so a card from an earlier read is never
	 * reported.
	 */
	private volatile IdentityCardZ mCardInfo;

	/**
	 * Activity on which reader mode was enabled, kept so nfcDisconnect can disable it on the same
	 * activity.
	 */
	private Activity mNfcActivity;

	private ReaderDriver mBtDriver;
	private String mBtMac;
	/**
	 * Last link state seen by the filtered listener in btConnect: 0, 2 or 3. ensureBtLink skips
	 * reconnecting only when it is 3.
	 */
	private volatile int mBtState = 0;

	private OtgReaderDriver mOtgDriver;

	private final RetryPolicy mRetryPolicy = new RetryPolicy() {
		@Override
		public boolean tryAgain(int tryCount) {
			// With MAX_TRY at 3, a count of 3 still allows a retry and a count of 4 stops.
			return tryCount <= MAX_TRY;
		}
	};

	private final IdInfoListener mIdInfoListener = new IdInfoListener() {
		@Override
		public void idInfoText(byte[] text) {
			Log.d(TAG, "id text: " + text.length);
		}

		@Override
		public void idImage(byte[] image) {
			Log.d(TAG, "id image: " + image.length);
		}

		@Override
		public void idInfo(IdentityCardZ info) {
			// The only callback that keeps data; the other callbacks only log sizes and delays.
			mCardInfo = info;
		}

		@Override
		public void onNetDelayChange(long delay) {
			Log.d(TAG, "net delay: " + delay);
		}
	};

	private SunriseApi() {
	}

	/**
	 * 进程内唯一，每次调用换成调用方最新的 Context（NFC 读卡要用到当前 Activity）
	 */
	public static synchronized SunriseApi getSunriseApiInstance(Context context) {
		if (instance == null) {
			instance = new SunriseApi();
		}
		// The singleton is kept, but its context is refreshed so NFC reads can cast it to the
		// current Activity.
		instance.mContext = context;
		return instance;
	}

	// ---------------- NFC ----------------

	@Override
	public Map<String, Object> nfcConnect(NfcAdapter.ReaderCallback callback) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mContext);
		if (adapter == null) {
			return result("-1", "不支持NFC", null);
		}
		if (!adapter.isEnabled()) {
			return result("-1", "NFC未开启", null);
		}
		if (!(mContext instanceof Activity)) {
			return result("-1", "NFC读卡需要在界面中进行", null);
		}
		// Stored before enabling reader mode so nfcDisconnect can undo it even if mContext changes
		// later.
		mNfcActivity = (Activity) mContext;
		// Polls only for NFC-B cards and skips the NDEF check, so the tag reaches the callback
		// untouched.
		adapter.enableReaderMode(mNfcActivity, callback,
				NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
		return result("0", "", null);
	}

	@Override
	public Map<String, Object> nfcDisconnect() {
		if (mNfcActivity != null) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mNfcActivity);
			if (adapter != null) {
				adapter.disableReaderMode(mNfcActivity);
			}
			mNfcActivity = null;
		}
		return result("0", "", null);
	}

	@Override
	public Map<String, Object> nfcReadCard(String token, List<String> servers, Tag tag, String redisIp, String busiSerial) {
		if (tag == null) {
			return result("-1", "未检测到身份证", "");
		}
		final NfcB nfcB = NfcB.get(tag);
		if (nfcB == null) {
			return result("-1", "不支持的卡片类型", "");
		}
		List<ReaderServerInfo> serverInfos = toServerInfos(servers);
		if (serverInfos.isEmpty()) {
			return result("-1", "没有可用的解码服务器", "");
		}
		// A new random is made per read, and its current id becomes the sign random of this read's
		// ManagerInfo.
		GuidUtils.getInstance().newRandom();
		// Unlike the Bluetooth and OTG paths, NFC builds its own ManagerInfo per read and does not
		// touch the shared mManagerInfo.
		ManagerInfo info = new ManagerInfo().accessAccount(ACCESS_ACCOUNT).token(token).redisIp(redisIp)
				.busiSerial(busiSerial).deviceSn(DeviceIdentity.getId(mContext));
		info.setSignRandom(GuidUtils.getInstance().getCurrentId());
		// Built once and reused unchanged for every server tried in the loop below.
		String openInfo = ServerSession.openInfo(info, "", null);
		try {
			nfcB.connect();
		} catch (IOException e) {
			return result("-1", "连接身份证失败，请重新放卡", "");
		}
		ServerSession.CardChannel channel = new ServerSession.CardChannel() {
			@Override
			public byte[] transceive(byte[] command) throws IOException {
				try {
					return nfcB.transceive(command);
				} catch (TagLostException e) {
					// 卡片离开感应区：按卡片无应答结束会话
					return null;
				}
			}
		};
		try {
			// Starts at -2, but because the server list is non-empty, at least one session always
			// overwrites it.
			int ret = -2;
			String msg = "";
			ServerAttempt attempt = new ServerAttempt(null);
			// Servers are tried in list order. A negative code moves on to the next server, while
			// success, a lost card or a positive code ends the loop. Example: -3 from the first
			// server and 0 from the second returns the second server's data.
			for (int i = 0; i < serverInfos.size(); i++) {
				attempt.setServer(serverInfos.get(i));
				ServerSession session = new ServerSession(attempt);
				ret = session.run(Constant.READER_TYPE_NFC, openInfo, channel);
				msg = session.getMessage();
				if (ret == 0) {
					// The session's result bytes are decoded as UTF-8 and passed on as content
					// without further decoding.
					return result("0", "读卡成功", new String(session.getResult().getData(), "UTF-8"));
				}
				if (ret == ServerSession.ERR_CARD) {
					return result("-1", "身份证已移开，请重新放卡", "");
				}
				// 服务器拒绝时不再换服务器
				if (ret > 0) {
					break;
				}
			}
			// The message carries the last code and the last session message. For example, code 5
			// with message "x" gives "读卡失败(5):x".
			return result("-1", "读卡失败(" + ret + ")" + (msg.length() > 0 ? ":" + msg : ""), "");
		} catch (IOException e) {
			return result("-1", "读卡失败:" + e.getMessage(), "");
		} finally {
			try {
				// Runs on every path after connect succeeded, including the early success and
				// card-removed returns.
				nfcB.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ---------------- 蓝牙 ----------------

	/**
	 * 连接森锐蓝牙读卡器。listener 收到连接状态：0 未连接，2 连接中，3 已连接
	 */
	public Map<String, Object> btConnect(String mac, final StateListener listener) {
		// Releases any earlier driver first, so only one Bluetooth driver is ever held.
		btDisconnect();
		mBtMac = mac;
		StateListener stateListener = new StateListener() {
			@Override
			public void stateChanged(int state) {
				// Only states 0, 2 and 3 are recorded and forwarded; any other value the driver
				// reports is dropped.
				if (state == 0 || state == 2 || state == 3) {
					mBtState = state;
					if (listener != null) {
						listener.stateChanged(state);
					}
				}
			}
		};
		mBtDriver = new ReaderDriver("", mIdInfoListener, stateListener, mRetryPolicy, mManagerInfo);
		// A driver that fails to connect or probe is released at once, so a failed connect leaves
		// mBtDriver null.
		if (mBtDriver.connectDevice(mac) != 0) {
			btDisconnect();
			return result("-1", "连接蓝牙读卡器失败", null);
		}
		if (!mBtDriver.probeReader()) {
			btDisconnect();
			return result("-1", "读卡器无应答", null);
		}
		return result("0", "", null);
	}

	public void btDisconnect() {
		if (mBtDriver != null) {
			mBtDriver.disconnect();
			mBtDriver = null;
		}
		mBtState = 0;
	}

	/**
	 * 每次读卡结束时 ReaderDriver 会断开读卡器，下次使用前重新连接
	 */
	private boolean ensureBtLink() {
		if (mBtDriver == null) {
			return false;
		}
		// The state check comes first, so an already connected link is not reconnected. Otherwise
		// the MAC saved by btConnect is dialled again.
		return mBtState == 3 || mBtDriver.connectDevice(mBtMac) == 0;
	}

	@Override
	public Map<String, Object> btReadCard(String token, List<String> servers, String redisIp, String busiSerial) {
		if (mBtDriver == null) {
			return result("-1", "蓝牙读卡器未连接", "");
		}
		List<ReaderServerInfo> serverInfos = toServerInfos(servers);
		if (serverInfos.isEmpty()) {
			return result("-1", "没有可用的解码服务器", "");
		}
		// Must run before the driver starts, because the driver was built around the shared
		// mManagerInfo and reads the token and servers from it.
		prepareRead(token, serverInfos, redisIp, busiSerial);
		mBtDriver.setServers(serverInfos);
		if (!ensureBtLink()) {
			return result("-1", "蓝牙读卡器连接失败", "");
		}
		int ret;
		try {
			// Uses two thirds of the configured timeout; an IOException is folded into code -1 so
			// cardResult reports a plain failure.
			ret = mBtDriver.runTimed(readTimeOut());
		} catch (IOException e) {
			ret = -1;
		}
		return cardResult(ret, mBtDriver.statusText);
	}

	// ---------------- OTG ----------------

	@Override
	public Map<String, Object> usbConnect() {
		if (mOtgDriver == null) {
			// Built once and reused across connects. A failed reset keeps the driver, so a later
			// usbConnect only retries the reset.
			mOtgDriver = new OtgReaderDriver(mContext, mIdInfoListener, null, mRetryPolicy, mManagerInfo);
		}
		if (mOtgDriver.resetReader() != 0) {
			return result("-1", "连接OTG读卡器失败", null);
		}
		return result("0", "", null);
	}

	@Override
	public Map<String, Object> usbDisconnect() {
		if (mOtgDriver != null) {
			mOtgDriver.release();
			mOtgDriver = null;
		}
		return result("0", "", null);
	}

	@Override
	public Map<String, Object> usbCheckState() {
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// Any attached USB device counts, not only a reader. A null UsbManager counts as nothing
		// attached.
		boolean attached = usbManager != null && !usbManager.getDeviceList().isEmpty();
		// The flag is always "0" here; whether a device is present is reported only through the
		// extra "status" key, 0 or -1.
		Map<String, Object> map = result("0", attached ? "" : "未检测到OTG读卡器", null);
		map.put("status", attached ? 0 : -1);
		return map;
	}

	@Override
	public Map<String, Object> usbReadCard(String token, List<String> servers, String redisIp, String busiSerial) {
		if (mOtgDriver == null) {
			return result("-1", "OTG读卡器未连接", "");
		}
		List<ReaderServerInfo> serverInfos = toServerInfos(servers);
		if (serverInfos.isEmpty()) {
			return result("-1", "没有可用的解码服务器", "");
		}
		prepareRead(token, serverInfos, redisIp, busiSerial);
		mOtgDriver.setServers(serverInfos);
		int ret;
		try {
			ret = mOtgDriver.runWithTimeout(readTimeOut());
		} catch (IOException e) {
			ret = -1;
		}
		return cardResult(ret, mOtgDriver.message);
	}

	// ---------------- 认证与设备信息 ----------------

	@Override
	public void setOnLogInListener(OnLogInListener listener) {
		mLogInListener = listener;
	}

	@Override
	public void auth(final AuthInfo authInfo) {
		// Runs the request off the calling thread. The listener is therefore called on this
		// background thread, not the UI thread.
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> map = postAuth(authInfo);
				// Read once into a local so that clear() nulling the field between the check and
				// the call cannot cause a NullPointerException.
				OnLogInListener listener = mLogInListener;
				if (listener != null) {
					listener.onLoginFinish(map);
				}
			}
		}.start();
	}

	private Map<String, Object> postAuth(AuthInfo authInfo) {
		HttpURLConnection conn = null;
		try {
			JSONObject req = new JSONObject();
			req.put("appId", authInfo.getAppId());
			req.put("timestamp", authInfo.getTimestamp());
			req.put("nonce", authInfo.getNonce());
			req.put("businessExt", authInfo.getBusinessExt());
			req.put("signature", authInfo.getSignature());
			req.put("cardReaderInfo", authInfo.getCardReaderInfo());
			conn = (HttpURLConnection) new URL(Constant.AUTH_SERVER).openConnection();
			conn.setConnectTimeout(AUTH_TIME_OUT);
			conn.setReadTimeout(AUTH_TIME_OUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(req.toString().getBytes("UTF-8"));
			os.close();
			int code = conn.getResponseCode();
			// Any non-200 status fails without reading the body.
			if (code != HttpURLConnection.HTTP_OK) {
				return result("-1", "认证服务器返回" + code, "");
			}
			JSONObject resp = new JSONObject(readAll(conn.getInputStream()));
			Object content = resp.opt("resultContent");
			// The server's flag and message are passed through as they are, with "-1" and "" when
			// absent. resultContent is turned back into its JSON text for the caller to parse.
			return result(resp.optString("resultFlag", "-1"), resp.optString("errorMsg", ""),
					content == null ? "" : content.toString());
		} catch (IOException e) {
			Log.e(TAG, "auth failed", e);
			return result("-1", "连接认证服务器失败", "");
		} catch (JSONException e) {
			Log.e(TAG, "auth failed", e);
			return result("-1", "认证服务器应答格式错误", "");
		} finally {
			if (conn != null) {
				// Runs on success and failure alike, so the connection is released even when JSON
				// parsing throws.
				conn.disconnect();
			}
		}
	}

	@Override
	public ReaderProperty getDevicesProperty(int readerType) throws Exception {
		ReaderProperty property = new ReaderProperty();
		property.readerType = readerType;
		property.NetWork = networkType();
		// NFC describes the phone itself. For example, a build time at noon on 5 March 2020
		// becomes "20200305".
		if (readerType == Constant.READER_TYPE_NFC) {
			property.Name = Build.MANUFACTURER;
			property.Model = Build.MODEL;
			property.SerialNumber = DeviceIdentity.getId(mContext);
			property.Version = Build.VERSION.RELEASE;
			property.Date = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(Build.TIME));
		} else if (readerType == Constant.READER_TYPE_BT) {
			// May redial the saved MAC. If that fails, the caller gets an IOException rather than
			// a partly filled property.
			if (!ensureBtLink()) {
				throw new IOException("蓝牙读卡器未连接");
			}
			property.Name = MANUFACTURER;
			byte[] frame = mBtDriver.cachedFrame;
			// Takes bytes 4 to 7 of the cached frame as ASCII text, and only when the frame holds
			// at least 8 bytes; otherwise the model is "".
			property.Model = frame != null && frame.length >= 8 ? new String(frame, 4, 4, "US-ASCII") : "";
			property.SerialNumber = mBtDriver.readCardNo();
			property.Version = mBtDriver.readFirmwareInfo();
			// Derived from the serial number just read, so an empty or short serial number gives
			// "".
			property.Date = productionYear(property.SerialNumber);
		} else if (readerType == Constant.READER_TYPE_OTG) {
			if (mOtgDriver == null) {
				throw new IOException("OTG读卡器未连接");
			}
			property.Name = mOtgDriver.getUsbManufacturer();
			property.Model = usbProductName();
			property.SerialNumber = mOtgDriver.readDeviceNumber();
			property.Version = mOtgDriver.readCardText();
			property.Date = productionYear(property.SerialNumber);
		} else {
			// Any reader type other than the three constants is rejected instead of returning an
			// empty property.
			throw new IllegalArgumentException("读卡方式错误:" + readerType);
		}
		return property;
	}

	@Override
	public void clear() {
		// Releases all three links, then forgets the instance only if it is still the current one,
		// so an instance already replaced by a newer one cannot null out the newer one.
		btDisconnect();
		usbDisconnect();
		nfcDisconnect();
		mLogInListener = null;
		synchronized (SunriseApi.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	// ---------------- 工具 ----------------

	private void prepareRead(String token, List<ReaderServerInfo> servers, String redisIp, String busiSerial) {
		// Only the first server goes to theSetServer; the full list is handed to the driver
		// separately by setServers. Callers check that the list is non-empty before calling.
		List<ReaderServerInfo> keyServer = new ArrayList<ReaderServerInfo>();
		keyServer.add(servers.get(0));
		// This mutates the ManagerInfo shared by the Bluetooth and OTG drivers, so the last read's
		// settings stay in it until the next read.
		mManagerInfo.token(token).redisIp(redisIp).busiSerial(busiSerial).deviceSn(DeviceIdentity.getId(mContext))
				.theSetServer(keyServer);
		mCardInfo = null;
	}

	private Map<String, Object> cardResult(int ret, String msg) {
		IdentityCardZ info = mCardInfo;
		// Success needs a zero code and an undecoded string from the idInfo callback. A zero code
		// without card data still falls through to the failure message.
		if (ret == 0 && info != null && info.originalStringNotDecode != null) {
			return result("0", "读卡成功", info.originalStringNotDecode);
		}
		// Code -7 is reported as a timeout.
		if (ret == -7) {
			return result("-1", "读卡超时", "");
		}
		return result("-1", "读卡失败(" + ret + ")" + (msg != null && msg.length() > 0 ? ":" + msg : ""), "");
	}

	private static long readTimeOut() {
		// For example, a TIME_OUT of 30000 gives 30000 * 2 / 3 = 20000. The multiplication comes
		// first so integer division loses less. A value of zero or less falls back to 20000.
		return Constant.TIME_OUT > 0 ? Constant.TIME_OUT * 2 / 3 : 20000;
	}

	private static List<ReaderServerInfo> toServerInfos(List<String> servers) {
		List<ReaderServerInfo> list = new ArrayList<ReaderServerInfo>();
		// A null list yields an empty list, which every read method reports as having no usable
		// server.
		if (servers == null) {
			return list;
		}
		for (String address : servers) {
			// Entries that parse to null are logged and dropped, so the result can be shorter than
			// the input or empty.
			ReaderServerInfo info = ReaderServerInfo.parse(address);
			if (info != null) {
				list.add(info);
			} else {
				Log.w(TAG, "bad server address: " + address);
			}
		}
		return list;
	}

	/**
	 * 读卡器编号的第 2 到 5 位为生产年份
	 */
	private static String productionYear(String cardNo) {
		// Characters at indices 1 to 4, so "A2019xyz" gives "2019". Anything shorter than 5
		// characters, or null, gives "".
		return cardNo != null && cardNo.length() >= 5 ? cardNo.substring(1, 5) : "";
	}

	private String usbProductName() {
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if (usbManager != null) {
			// Returns the product name of the first device the map yields; with no device it falls
			// through to "".
			for (UsbDevice device : usbManager.getDeviceList().values()) {
				return device.getProductName();
			}
		}
		return "";
	}

	private String networkType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// With no connectivity service or no active network, "NONE" is returned.
		return info == null ? "NONE" : info.getTypeName();
	}

	private static String readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// Reads 1 KB chunks until read returns -1 at end of stream, then decodes the whole body as
		// UTF-8 at once.
		while ((n = is.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		is.close();
		return bos.toString("UTF-8");
	}

	private static Map<String, Object> result(String resultFlag, String errorMsg, String resultContent) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(Constant.RESULT_MAP_KEY_FLAG, resultFlag);
		map.put(Constant.RESULT_MAP_KEY_ERRORMESSAGE, errorMsg);
		// A null content omits the key altogether, while "" stores an empty value. The connect
		// methods pass null and the read methods pass "".
		if (resultContent != null) {
			map.put(Constant.RESULT_MAP_KEY_CONTENT, resultContent);
		}
		return map;
	}
}
