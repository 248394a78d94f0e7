/*
 * Sends a gateway request on construction that adopts recommended tiles, given as a JSON list of
 * groups. The reply reaches the handler as a SimpleResult via sendResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采纳推荐磁贴
 */
public class ApplyPushRequest extends ClientRequest {

	public final String TAG = "ApplyPushRequest";

	private String staffId;
	private String areaCode;
	private String deviceType;
	private String arrGroup;
	private String actionCode;

	public ApplyPushRequest(Handler handler, int wwhat, String staffId, String areaCode, String deviceType, String arrGroup, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.deviceType = deviceType;
		this.arrGroup = arrGroup;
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
			// jsonValue makes arrGroup a nested array when the text parses; input such as "5", or
			// malformed text, is sent unchanged as a string.
			param.put("arrGroup", jsonValue(arrGroup));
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
