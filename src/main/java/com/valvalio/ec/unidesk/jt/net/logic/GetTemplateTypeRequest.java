/*
 * Queries all template types for a staff member. The constructor stores staffId, deviceType and
 * areaCode, and formRequest is called once they are set. appendMainBody places the three values in
 * param under the action code, and the reply is parsed as TemplateTypeResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.TemplateTypeResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询全部模板类型
 */
public class GetTemplateTypeRequest extends ClientRequest {

	public final String TAG = "GetTemplateTypeRequest";

	private String staffId;
	private String deviceType;
	private String areaCode;
	private String actionCode;

	public GetTemplateTypeRequest(Handler handler, int wwhat, String staffId, String deviceType, String areaCode, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.deviceType = deviceType;
		this.areaCode = areaCode;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("staffId", nullable(staffId));
			param.put("deviceType", nullable(deviceType));
			param.put("areaCode", nullable(areaCode));
		} catch (JSONException e) {
			// On a JSONException the trace is printed and the keys already added stay in param.
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, TemplateTypeResult.class);
	}

}
