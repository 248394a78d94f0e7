/*
 * Asks the server for a password-reset verification using a staff id and area code, and hands the
 * outcome to the caller's Handler as a SimpleResult in obj. The parameters go as plain
 * RequestParam pairs, without encoding, to getResetPwdVeriUrl through LoginRequest's formRequest.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.net.LoginRequest;

import org.json.JSONObject;

public class GetResetPwdVeriRequest extends LoginRequest {
	
	private String staffId;
	private String areaCode;

	public GetResetPwdVeriRequest(Handler handler, int wwhat, String staffId, String areaCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		
		formRequest(false, Constants.getInstance().getResetPwdVeriUrl);

	}

	@Override
	protected RequestParam appendMainBody() {
		return new RequestParam().with("staffId", staffId).with("areaCode", areaCode);
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		SimpleResult simpleResult = null;
		try {
			String resultStr = response.toString();
			// The whole reply, not a nested part, is mapped, so the server's top-level fields fill
			// SimpleResult.
			simpleResult = gson.fromJson(resultStr, SimpleResult.class);
		} catch (Exception e) {
			// On a mapping error a failed result with code "1" and a retry message is built, so
			// obj is a SimpleResult on both paths and receivers need not check its type.
			simpleResult = new SimpleResult();
			simpleResult.sucess = false;
			simpleResult.resultCode = "1";
			simpleResult.resultMsg = "密码重置失败，请稍后再试！";
		}
		Message msg = Message.obtain();
		msg.what = wwhat;
		
		msg.obj = simpleResult;
		handler.sendMessage(msg);
	}

	@Override
	public void onPostFail(Exception e) {
		super.onPostFail(e);

	}

}
