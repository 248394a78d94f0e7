/*
 * Asks for the unread-mail count of the group mailbox. Only sid goes into the body, while instId
 * goes to the three-argument base constructor and never into param. The reply is read as Mails,
 * the same type the mail-list request uses.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.desktop.Mails;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询集团邮箱未读邮件数
 */
public class GetMailNumRequest extends ClientRequest {

	public final String TAG = "GetMailNumRequest";

	private String sid;
	private String actionCode;

	public GetMailNumRequest(Handler handler, int wwhat, String sid, long instId, String actionCode) {
		super(handler, wwhat, instId);
		this.sid = sid;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("sid", nullable(sid));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, Mails.class);
	}

}
