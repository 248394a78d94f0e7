/*
 * A fire-and-forget gateway request, sent on construction, with staff, area and device fields plus
 * a JSON list of viewed templates. Neither success nor failure sends anything to the handler.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;
import com.valvalio.ec.unidesk.jt.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录已查看的新模板
 */
public class AddFuncTempLogRequest extends ClientRequest {

	public final String TAG = "AddFuncTempLogRequest";

	private String staffId;
	private String areaCode;
	private String deviceType;
	private String arrFuncTempLog;
	private String actionCode;

	public AddFuncTempLogRequest(Handler handler, int wwhat, String staffId, String areaCode, String deviceType, String arrFuncTempLog, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.deviceType = deviceType;
		this.arrFuncTempLog = arrFuncTempLog;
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
			param.put("deviceType", nullable(deviceType));
			// arrFuncTempLog goes in as a JSON array or object when it parses, and a null goes in
			// as JSON null.
			param.put("arrFuncTempLog", jsonValue(arrFuncTempLog));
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
		Log.d(TAG, String.valueOf(response));
	}

	/**
	 * Replaces the base failure path, so no failure message reaches the handler; handler and wwhat
	 * go unused.
	 */
	@Override
	public void onPostFail(Exception e) {
		Log.e(TAG, "提交失败: " + e.getMessage());
	}

}
