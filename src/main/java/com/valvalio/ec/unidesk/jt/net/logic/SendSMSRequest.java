/*
 * Sends an SMS. The SmsParam object is serialized with the inherited gson, and the text is parsed
 * back into a JSONObject that becomes the whole param, so SmsParam's field names decide the body
 * keys. The reply is parsed as SmsSendResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.SmsSendResult;
import com.valvalio.ec.unidesk.jt.models.http.param.SmsParam;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送短信
 */
public class SendSMSRequest extends ClientRequest {

	public final String TAG = "SendSMSRequest";

	private SmsParam smsParam;
	private String actionCode;

	public SendSMSRequest(Handler handler, int wwhat, SmsParam smsParam, String actionCode) {
		super(handler, wwhat);
		this.smsParam = smsParam;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		// The empty object is the fallback. If the gson text is not a JSON object, for example
		// "null" for a null smsParam, the constructor throws and this empty param is set instead.
		JSONObject param = new JSONObject();
		try {
			param = new JSONObject(gson.toJson(smsParam));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, SmsSendResult.class);
	}

}
