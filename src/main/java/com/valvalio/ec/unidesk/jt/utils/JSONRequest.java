/*
 * Builds the request envelope sent to the gateway from a session id, channel id and action code,
 * plus a param object that starts out empty. Callers either replace the param object or fill it
 * in, then serialize the envelope with toJSONObject or toString.
 */
package com.valvalio.ec.unidesk.jt.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网关请求报文:
 * {"sessionId":"","channelId":"1111","actionCode":"...","param":{...}}
 */
public class JSONRequest {

	private String sessionId;
	private String channelId;
	private String actionCode;
	private JSONObject param;

	public JSONRequest(String sessionId, String channelId, String actionCode) {
		this.sessionId = sessionId;
		this.channelId = channelId;
		this.actionCode = actionCode;
		// Starting with an empty object means param is always emitted as an object, even if
		// setParam is never called.
		this.param = new JSONObject();
	}

	public void setParam(JSONObject param) {
		this.param = param;
	}

	public String getActionCode() {
		return actionCode;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject request = new JSONObject();
		// A null field is written as an empty string, so all four keys are always present in the
		// output.
		request.put("sessionId", sessionId == null ? "" : sessionId);
		request.put("channelId", channelId == null ? "" : channelId);
		request.put("actionCode", actionCode == null ? "" : actionCode);
		// setParam(null) still produces "param":{}.
		request.put("param", param == null ? new JSONObject() : param);
		return request;
	}

	@Override
	public String toString() {
		try {
			return toJSONObject().toString();
		} catch (JSONException e) {
			// If serialization fails, the caller receives an empty JSON object rather than an
			// exception.
			return "{}";
		}
	}

}
