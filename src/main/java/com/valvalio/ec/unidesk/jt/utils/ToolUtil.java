/*
 * Gathers device identity and hardware details from the application context, for sending to the
 * server. getDeviceId tries the telephony IMEI first and falls back to ANDROID_ID. getDeviceInfo
 * wraps that id together with the model, brand, OS release and network operator in a DeviceJson.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.desktop.DeviceInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.DeviceJson;

/**
 * 设备信息工具类
 */
public class ToolUtil {

	public static final String TAG = "ToolUtil";

	/**
	 * 设备唯一码: 设备IMEI, 取不到时(无权限或无电话模块)用 ANDROID_ID
	 */
	public static String getDeviceId() {
		Context ctx = CommonApplication.getInstance();
		String deviceId = null;
		try {
			// getDeviceId throws SecurityException without the phone-state permission, and that
			// exception is caught and only logged at debug level.
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				deviceId = tm.getDeviceId();
			}
		} catch (Exception e) {
			Log.d(TAG, "getDeviceId: " + e.getMessage());
		}
		// A blank IMEI, for example on a device without a phone radio, also falls back to
		// ANDROID_ID.
		if (StringUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// The result is never null, but it can be an empty string.
		return deviceId == null ? "" : deviceId;
	}

	/**
	 * 设备信息(app_version 由调用者填写)
	 */
	public static DeviceJson getDeviceInfo() {
		Context ctx = CommonApplication.getInstance();
		DeviceInfo info = new DeviceInfo();
		info.device_id = getDeviceId();
		info.device_model = Build.MODEL;
		info.os_version = Build.VERSION.RELEASE;
		info.device_brand = Build.BRAND;
		info.device_type = "android";
		// Unlike getDeviceId, this call is not inside a try block, so an exception from the
		// telephony service propagates to the caller.
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		info.operator_name = tm == null ? "" : tm.getNetworkOperatorName();
		DeviceJson json = new DeviceJson();
		json.device_info = info;
		return json;
	}

}
