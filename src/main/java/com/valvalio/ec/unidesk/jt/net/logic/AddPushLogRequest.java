/*
 * Sends a gateway request on construction that records operations on recommended tiles. The reply
 * reaches the handler as a SimpleResult via sendResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录推荐磁贴的操作
 */
public class AddPushLogRequest extends ClientRequest {

	public final String TAG = "AddPushLogRequest";

	private String deviceType;
	private String staffId;
	private String areaCode;
	private String arrPushLog;
	private String actionCode;

	/**
	 * Unlike the other log requests, this one reports both outcomes to the handler: the result
	 * under wwhat, and failures as what 0.
	 */
	public AddPushLogRequest(Handler handler, int wwhat, String deviceType, String staffId, String areaCode, String arrPushLog, String actionCode) {
		super(handler, wwhat);
		this.deviceType = deviceType;
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.arrPushLog = arrPushLog;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("deviceType", nullable(deviceType));
			param.put("staffId", nullable(staffId));
			param.put("areaCode", nullable(areaCode));
			// arrPushLog is embedded as parsed JSON when the text is a valid object or array, and
			// as a string otherwise.
			param.put("arrPushLog", jsonValue(arrPushLog));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, SimpleResult.class);
	}

}
