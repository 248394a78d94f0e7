/*
 * Records a visit to a tile. The constructor stores thirteen strings covering the staff, area,
 * tile instance, function, title, service code and parameter, instance type, and device and app
 * details. appendMainBody puts each one into param through nullable. As with the login log,
 * success and failure are only written to the local log and the caller's handler receives nothing
 * from these overrides.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;
import com.valvalio.ec.unidesk.jt.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录磁贴访问日志
 */
public class VisitTemplateLogRequest extends ClientRequest {

	public final String TAG = "VisitTemplateLogRequest";

	private String staffId;
	private String areaCode;
	private String postsInstId;
	private String funcId;
	private String title;
	private String serviceCode;
	private String serviceParam;
	private String insttypeId;
	private String deviceType;
	private String osVersion;
	private String versionCode;
	private String versionName;
	private String deviceModel;
	private String actionCode;

	/**
	 * Every argument after wwhat is a String, so the compiler cannot catch a swapped pair. The
	 * order must match the field list, with actionCode last.
	 */
	public VisitTemplateLogRequest(Handler handler, int wwhat, String staffId, String areaCode, String postsInstId, String funcId, String title, String serviceCode, String serviceParam, String insttypeId, String deviceType, String osVersion, String versionCode, String versionName, String deviceModel, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.postsInstId = postsInstId;
		this.funcId = funcId;
		this.title = title;
		this.serviceCode = serviceCode;
		this.serviceParam = serviceParam;
		this.insttypeId = insttypeId;
		this.deviceType = deviceType;
		this.osVersion = osVersion;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.deviceModel = deviceModel;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("staffId", nullable(staffId));
			param.put("areaCode", nullable(areaCode));
			// postsInstId is sent under the key instId. This is the only field whose body key
			// differs from its field name.
			param.put("instId", nullable(postsInstId));
			param.put("funcId", nullable(funcId));
			param.put("title", nullable(title));
			param.put("serviceCode", nullable(serviceCode));
			// serviceParam goes through nullable here, while SimpleGetNumRequest puts its
			// serviceParam through jsonValue.
			param.put("serviceParam", nullable(serviceParam));
			param.put("insttypeId", nullable(insttypeId));
			param.put("deviceType", nullable(deviceType));
			param.put("osVersion", nullable(osVersion));
			param.put("versionCode", nullable(versionCode));
			param.put("versionName", nullable(versionName));
			param.put("deviceModel", nullable(deviceModel));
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
		// String.valueOf turns a null response into the text "null", so the log call cannot throw
		// on it.
		Log.d(TAG, String.valueOf(response));
	}

	@Override
	public void onPostFail(Exception e) {
		// This override replaces the inherited failure handling. A null exception message is
		// logged as "null".
		Log.e(TAG, "提交失败: " + e.getMessage());
	}

}
