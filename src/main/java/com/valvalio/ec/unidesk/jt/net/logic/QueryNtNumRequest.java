/*
 * Requests the notification count for a staff member in one area. staffId and areaCode go into
 * param, instId goes to the base constructor, and the reply is parsed as GetNtNum.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.desktop.GetNtNum;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询通知数
 */
public class QueryNtNumRequest extends ClientRequest {

	public final String TAG = "QueryNtNumRequest";

	private String staffId;
	private String areaCode;
	private String actionCode;

	/**
	 * instId sits between areaCode and actionCode in the parameter list, but it is never put into
	 * param.
	 */
	public QueryNtNumRequest(Handler handler, int wwhat, String staffId, String areaCode, long instId, String actionCode) {
		super(handler, wwhat, instId);
		this.staffId = staffId;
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
			param.put("areaCode", nullable(areaCode));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, GetNtNum.class);
	}

}
