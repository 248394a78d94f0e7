/*
 * Answers two page requests with device data. GetDeviceID sends the MD5 of the telephony device id
 * to the success callback, or an empty string to the fail callback when no id is available.
 * GetDeviceInfo first adds the app version to the device model, then serializes it with Gson and
 * sends the MD5 of that JSON to success.
 */
package com.valvalio.ec.unidesk.jt.web.plugins;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.desktop.DeviceJson;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.ToolUtil;
import com.valvalio.ec.unidesk.jt.web.ECInterface;
import com.valvalio.ec.unidesk.jt.web.ECPlugin;
import com.valvalio.ec.unidesk.jt.web.PluginManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;

public class ECGetDeviceInfoPlugin extends ECPlugin {

	public ECGetDeviceInfoPlugin(ECInterface ecInterface, WebView webView, PluginManager pm) {
		super(ecInterface, webView, pm);
	}

	@Override
	public void execute(String action, JSONArray args) {
		if ("GetDeviceID".equals(action)) {
			String success = args.optString(0);
			String fail = args.optString(1);
			this.GetDeviceID(success, fail);
		} else if ("GetDeviceInfo".equals(action)) {
			String success = args.optString(0);
			String fail = args.optString(1);
			this.GetDeviceInfo(success, fail);
		}
	}

	/**
	 * 获得设备的唯一标识符，并以MD5加密，获取再返回前台
	 */
	private void GetDeviceID(String success, String fail) {
		String rawId = getDeviceId();
		// getDeviceId returns null when the telephony service is absent, the permission is refused
		// or the platform has no id, so hashing is skipped and the page gets the failure path.
		if (rawId == null) {
			mPluginManager.callBack("", fail);
			return;
		}
		String deviceId = StringUtils.MD5Encode(rawId);
		mPluginManager.callBack(deviceId, success);
	}
	
	private void GetDeviceInfo(String success, String fail){
		DeviceJson device = ToolUtil.getDeviceInfo();
		// The version is set before serialization, so it becomes part of the hashed JSON.
		device.device_info.app_version = CommonApplication.getInstance().versionName;
		Gson gson = new GsonBuilder().create();
		mPluginManager.callBack(StringUtils.MD5Encode(gson.toJson(device)), success);
	}

	/**
	 * 获取设备唯一码
	 * 
	 * @return String 设备唯一码
	 */
	private String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) CommonApplication.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		// Reading the device id needs the phone-state permission; a SecurityException becomes null
		// so the caller reports failure instead of crashing.
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
