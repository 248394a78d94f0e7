/*
 * Builds the feedback submission request. The constructor stores the title, content, contact
 * details, app version, remark and action code, then calls formRequest once every field holds its
 * argument. appendMainBody puts each stored value through nullable into one param object and
 * attaches it to a JSONRequest tagged with actionCode. onPostSuccess hands the whole response to
 * sendResult, typed as ResultStr.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.net.ResultStr;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackRequest extends ClientRequest {

	public final String TAG = "FeedbackRequest";

	private String title;
	private String content;
	private String staffId;
	private String phone;
	private String email;
	private String appVersion;
	private String remark;
	private String actionCode;

	public FeedbackRequest(Handler handler, int wwhat, String title, String content, String staffId, String phone, String email, String appVersion, String remark, String actionCode) {
		super(handler, wwhat);
		this.title = title;
		this.content = content;
		this.staffId = staffId;
		this.phone = phone;
		this.email = email;
		this.appVersion = appVersion;
		this.remark = remark;
		this.actionCode = actionCode;
		// formRequest is the last statement, so anything it reads from this object already holds
		// the constructor's values.
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("title", nullable(title));
			param.put("content", nullable(content));
			param.put("staffId", nullable(staffId));
			param.put("phone", nullable(phone));
			param.put("email", nullable(email));
			param.put("appVersion", nullable(appVersion));
			param.put("remark", nullable(remark));
		} catch (JSONException e) {
			// Only put can throw here; the trace is printed and the keys added so far are still
			// set on the request below.
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, ResultStr.class);
	}

}
