/*
 * Sends a gateway request on construction that checks an OA user name and password. The reply
 * reaches the handler as a PortalLoginVerifyResult through sendResult, and failures arrive as what
 * 0 with the text in errorMsg.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.PortalLoginVerifyResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OA账号登录校验
 */
public class BindingOARequest extends ClientRequest {

	public final String TAG = "BindingOARequest";

	private String userName;
	private String password;
	private String actionCode;

	public BindingOARequest(Handler handler, int wwhat, String userName, String password, String actionCode) {
		super(handler, wwhat);
		this.userName = userName;
		this.password = password;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			// Both values are sent as JSON strings inside the request body, with null becoming
			// JSON null.
			param.put("userName", nullable(userName));
			param.put("password", nullable(password));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, PortalLoginVerifyResult.class);
	}

}
