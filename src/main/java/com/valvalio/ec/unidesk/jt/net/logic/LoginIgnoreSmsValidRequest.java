/*
 * Posts a staff id, area code and IMEI to checkIgnoreSmsValid as one Des3Util-encoded value. The
 * reply is not parsed here: the raw JSONObject goes to the caller's Handler with arg1 0. Transport
 * failures send arg1 -1 with the failure text, so receivers tell the two apart by arg1 and by the
 * type of obj.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.net.LoginRequest;
import com.valvalio.ec.unidesk.jt.net.RequestException;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;

import org.json.JSONObject;

public class LoginIgnoreSmsValidRequest extends LoginRequest {
	public final String TAG = "LoginIgnoreSmsValidRequest";
	private String staffId;
	private String areaCode; 
	private String imei;
	private String isLoginValid; 
	private String staffPwd;
	
	public LoginIgnoreSmsValidRequest(Handler handler, int wwhat, String staffId,String areaCode, String imei, String isLoginValid ) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.imei = imei;
		this.isLoginValid = isLoginValid;
		formRequest(false, Constants.getInstance().checkIgnoreSmsValid);

	}
	/**
	 * Same as the first constructor but also stores staffPwd; both call formRequest with the same
	 * URL.
	 */
	public LoginIgnoreSmsValidRequest(Handler handler, int wwhat, String staffId,String areaCode, String imei, String isLoginValid,String staffPwd) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.imei = imei;
		this.isLoginValid = isLoginValid;
		this.staffPwd = staffPwd;
		formRequest(false, Constants.getInstance().checkIgnoreSmsValid);

	}

	@Override
	protected RequestParam appendMainBody() {
		RequestParam param = new RequestParam();
		try {
			JSONObject paramsObject = new JSONObject();
			paramsObject.put("staffId", staffId);
			paramsObject.put("areaCode", areaCode);
			paramsObject.put("imei", imei);
			// A millisecond timestamp makes each request's encoded value distinct.
			paramsObject.put("timestamp", System.currentTimeMillis());

			String encode = Des3Util.encode(paramsObject.toString());
			// On an exception the empty RequestParam from above is returned instead.
			param= param .with("param", encode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param; 
	}

	@Override
	public void onPostSuccess(JSONObject response) {
        Message msg = Message.obtain();
		msg.what = wwhat;
		// arg1 0 only says a reply arrived; what the reply means is left to the receiver.
		msg.arg1 = 0;
		msg.obj = response;
		handler.sendMessage(msg);
	}

	@Override
	public void onPostFail(Exception e) {
		Message msg = Message.obtain();
        msg.arg1 = -1;
        msg.what = wwhat;
        // The cast means a failure that is not a RequestException throws here; its message becomes
        // obj.
        msg.obj = ((RequestException)e).getMsg();
        handler.sendMessage(msg);
	}

}
