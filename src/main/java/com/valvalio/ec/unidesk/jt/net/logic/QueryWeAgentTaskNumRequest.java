/*
 * Requests the WeAgent to-do count for one userId. instId is passed to the base constructor, and
 * the reply is parsed as WeAgentTaskNum.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.desktop.WeAgentTaskNum;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询微代理待办数
 */
public class QueryWeAgentTaskNumRequest extends ClientRequest {

	public final String TAG = "QueryWeAgentTaskNumRequest";

	private String userId;
	private String actionCode;

	public QueryWeAgentTaskNumRequest(Handler handler, int wwhat, String userId, long instId, String actionCode) {
		super(handler, wwhat, instId);
		this.userId = userId;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			// The key is userId, not uname as in QueryMsgNumRequest, so the two count bodies
			// differ even though they have the same shape.
			param.put("userId", nullable(userId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, WeAgentTaskNum.class);
	}

}
