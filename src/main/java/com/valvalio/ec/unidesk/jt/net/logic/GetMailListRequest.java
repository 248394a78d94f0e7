/*
 * Requests the mail list of the group mailbox by sending sid and pageSize under the given action
 * code. The constructor stores both values before formRequest runs, and a successful reply is
 * passed to sendResult typed as Mails.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.desktop.Mails;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询集团邮箱的邮件列表
 */
public class GetMailListRequest extends ClientRequest {

	public final String TAG = "GetMailListRequest";

	private String sid;
	private String pageSize;
	private String actionCode;

	public GetMailListRequest(Handler handler, int wwhat, String sid, String pageSize, String actionCode) {
		super(handler, wwhat);
		this.sid = sid;
		// pageSize is taken as a String, so the caller passes its text form, for example "20".
		this.pageSize = pageSize;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("sid", nullable(sid));
			param.put("pageSize", nullable(pageSize));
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
