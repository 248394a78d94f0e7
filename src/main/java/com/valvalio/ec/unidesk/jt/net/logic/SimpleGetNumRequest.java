/*
 * Fetches the number shown on a tile. uname goes into param through nullable, serviceParam through
 * jsonValue, and instId to the base constructor. The reply is parsed as ReturnValue.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.ReturnValue;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询磁贴显示的数值, 业务编码即磁贴的 serviceCode
 */
public class SimpleGetNumRequest extends ClientRequest {

	public final String TAG = "SimpleGetNumRequest";

	private String uname;
	private String serviceParam;
	private String actionCode;

	public SimpleGetNumRequest(Handler handler, int wwhat, String uname, String serviceParam, long instId, String actionCode) {
		super(handler, wwhat, instId);
		this.uname = uname;
		this.serviceParam = serviceParam;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("uname", nullable(uname));
			// serviceParam goes through jsonValue rather than nullable, unlike uname.
			// VisitTemplateLogRequest puts its serviceParam through nullable, so the two requests
			// use different helpers for a field with the same name.
			param.put("serviceParam", jsonValue(serviceParam));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, ReturnValue.class);
	}

}
