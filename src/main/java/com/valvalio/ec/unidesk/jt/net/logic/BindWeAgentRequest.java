/*
 * Builds an account-binding request from a user name, password and action code, and turns the
 * server's reply into a result code on the caller's Handler. The constructor stores the fields and
 * then calls formRequest(), and appendMainBody reads those fields into the userName and
 * userPassword parameters. onPostSuccess unwraps resultParam, then the result string inside it,
 * then resultCode, and always sends one message whose arg1 holds that code; transport failures go
 * to the parent's onPostFail.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定账号的请求协议
 *
 */
public class BindWeAgentRequest extends ClientRequest {

	private String actionCode;
	private String username;
	private String password;
	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest jsonRequest = new JSONRequest("","1111", actionCode);
		JSONObject paramsObject = new JSONObject();
		try {
			paramsObject.put("userName", username);
			paramsObject.put("userPassword", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		jsonRequest.setParam(paramsObject);
		return jsonRequest;
	}

	/**
	 * 绑定账号请求
	 * @param handler
	 * @param wwhat
	 * @param username
	 * @param password
	 */
	public BindWeAgentRequest(Handler handler, int wwhat, String username, String password, String actionCode) {
		super(handler, wwhat);
		this.actionCode = actionCode;
		this.username = username;
		this.password = password;
		formRequest();
	}
	@Override
	public void onPostSuccess(JSONObject response) {
		/**
		 * resultCode, 0-成功 非0-失败
		 */
		Message msg = handler.obtainMessage();
		msg.what = wwhat;
		try {

			// The reply nests JSON as text: for {"resultParam":{"result":"{\"resultCode\":2}"}}
			// the two parses give resultCode 2, so arg1 is 2.
			String resultStr = response.getJSONObject("resultParam").toString();
			String result = new JSONObject(resultStr).getString("result");
			// optInt falls back to 0, so a result without resultCode reads as success.
			int resultCode = new JSONObject(result).optInt("resultCode", 0);
			msg.arg1 = resultCode;

        } catch (JSONException e) {
			e.printStackTrace();
			// -1 marks a reply missing resultParam or result, or one whose result text is not
			// JSON.
			msg.arg1 = -1;
		} finally {
			// Sent in finally so the caller gets exactly one message on both paths.
			handler.sendMessage(msg);
		}

	}
	@Override
	public void onPostFail(Exception e) {
		super.onPostFail(e);

	}

}
