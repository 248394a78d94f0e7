/*
 * Records a login event. The constructor stores staff, area, device type, OS version, app version
 * code and name, device model, imei and ipAddr, and each goes into param through nullable once
 * formRequest runs. Unlike the query requests, both callbacks only write to the local log and
 * never call sendResult. The caller's handler therefore receives nothing from these overrides.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;
import com.valvalio.ec.unidesk.jt.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录登录日志
 */
public class UserLoginLogRequest extends ClientRequest {

	public final String TAG = "UserLoginLogRequest";

	private String staffId;
	private String areaCode;
	private String deviceType;
	private String osVersion;
	private String versionCode;
	private String versionName;
	private String deviceModel;
	private String actionCode;
	private String imei;
	private String ipAddr;

	/**
	 * actionCode comes before imei and ipAddr here rather than last as in the other requests. All
	 * are Strings, so a misordered call still compiles.
	 */
	public UserLoginLogRequest(Handler handler, int wwhat, String staffId, String areaCode, String deviceType, String osVersion, String versionCode, String versionName, String deviceModel, String actionCode, String imei, String ipAddr) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.deviceType = deviceType;
		this.osVersion = osVersion;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.deviceModel = deviceModel;
		this.actionCode = actionCode;
		this.imei = imei;
		this.ipAddr = ipAddr;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("staffId", nullable(staffId));
			param.put("areaCode", nullable(areaCode));
			param.put("deviceType", nullable(deviceType));
			param.put("osVersion", nullable(osVersion));
			param.put("versionCode", nullable(versionCode));
			param.put("versionName", nullable(versionName));
			param.put("deviceModel", nullable(deviceModel));
			param.put("imei", nullable(imei));
			param.put("ipAddr", nullable(ipAddr));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	/**
	 * 日志类请求, 调用方不读应答, 只记录在本地日志中
	 */
	@Override
	public void onPostSuccess(JSONObject response) {
		// String.valueOf writes "null" for a null response instead of throwing.
		Log.d(TAG, String.valueOf(response));
	}

	@Override
	public void onPostFail(Exception e) {
		// This replaces the inherited failure handling with a single log line. A null exception
		// message appears as "null" in the text.
		Log.e(TAG, "提交失败: " + e.getMessage());
	}

}
