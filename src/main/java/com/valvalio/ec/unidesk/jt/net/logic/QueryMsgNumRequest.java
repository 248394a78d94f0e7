/*
 * Asks for the unread-message count of a user name. uname is the only body field, and instId is
 * handed to the base constructor. The reply is decoded as ReturnValue.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.ReturnValue;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询未读消息数
 */
public class QueryMsgNumRequest extends ClientRequest {

	public final String TAG = "QueryMsgNumRequest";

	private String uname;
	private String actionCode;

	public QueryMsgNumRequest(Handler handler, int wwhat, String uname, long instId, String actionCode) {
		super(handler, wwhat, instId);
		this.uname = uname;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("uname", nullable(uname));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		// SimpleGetNumRequest also decodes its reply as ReturnValue, so both counts reach the
		// caller in the same type.
		sendResult(response, ReturnValue.class);
	}

}
