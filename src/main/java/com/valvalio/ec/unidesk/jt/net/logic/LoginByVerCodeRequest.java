/*
 * Logs in with a staff id, area code, verification code and device IMEI, posting one
 * Des3Util-encoded value to loginByVerCodeUrl. The reply is mapped to a CaptchaResult and sent to
 * the caller's Handler in obj, with a filled-in failure result when mapping fails. Request and
 * reply handling match LoginByStaffIdRequest except for the fields sent.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.desktop.CaptchaResult;
import com.valvalio.ec.unidesk.jt.net.LoginRequest;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;

import org.json.JSONObject;

/**
 * 验证码登录
 *
 */
public class LoginByVerCodeRequest extends LoginRequest {
	public final String TAG = "LoginByVerCodeRequest";
	private String staffId;
	private String areaCode;
	private String validatecode;
	private String imei;

	public LoginByVerCodeRequest(Handler handler, int wwhat, String staffId, String areaCode, String validatecodem, String imei) {
		super(handler, wwhat);

		this.staffId = staffId;
		this.areaCode = areaCode;
		// The parameter validatecodem is stored as validatecode, which appendMainBody sends under
		// the key validatecode.
		this.validatecode = validatecodem;
		this.imei = imei;
		formRequest(false, Constants.getInstance().loginByVerCodeUrl);

	}

	@Override
	protected RequestParam appendMainBody() {
		RequestParam param = new RequestParam();
		try {
			JSONObject paramsObject = new JSONObject();
			paramsObject.put("staffId", staffId);
			paramsObject.put("areaCode", areaCode);
			paramsObject.put("validatecode", validatecode);
			paramsObject.put("imei", imei);
			// A millisecond timestamp is added so each request's encoded value differs even for
			// repeated codes.
			paramsObject.put("timestamp", System.currentTimeMillis());

			String encode = Des3Util.encode(paramsObject.toString());
			// Sent under the single key param; a failure before this leaves the empty
			// RequestParam.
			param= param.with("param", encode);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return  param;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		// A default result exists before parsing so the catch can mark it with code 1.
		CaptchaResult captchaResult = new CaptchaResult();
		Message msg = Message.obtain();
		msg.what = wwhat;
		try{
			captchaResult = gson.fromJson(response.toString(),CaptchaResult.class);
		}catch(Exception ex){
			ex.printStackTrace();
			captchaResult.resultCode = 1;
			captchaResult.resultMsg = "数据格式错误";
		}
		// obj is a CaptchaResult on both paths; arg1 stays at its default.
		msg.obj = captchaResult;
		handler.sendMessage(msg);
	}

	@Override
	public void onPostFail(Exception e) {
		super.onPostFail(e);

	}

}
