/*
 * Sends an account, password and city code under a caller-supplied action code, then reports the
 * verification outcome to an Android Handler. The constructor assigns every field before calling
 * formRequest. On success, the response's resultParam is parsed, and a message whose what is wwhat
 * gets arg1 0 for success or 1 otherwise.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.net.ResultStr;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EmVerifyNumPwdRequest extends ClientRequest {

	private String actionCode;
	private String account;
	private String password;
	private String cityCode;
	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest jsonRequest = new JSONRequest("","1111", actionCode);
		JSONObject paramsObject = new JSONObject();
		try {
			paramsObject.put("account", account);
			paramsObject.put("password", password);
			paramsObject.put("cityCode", cityCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		jsonRequest.setParam(paramsObject);
		return jsonRequest;
	}
	
	public EmVerifyNumPwdRequest(Handler handler, int wwhat,String account,String password,String cityCode,String actionCode) {
		super(handler, wwhat);
		this.actionCode = actionCode;
		this.account = account;
		this.password = password;
		this.cityCode = cityCode;
		// Called last so all four fields are already assigned when the request is formed.
		formRequest();
	}
	@Override
	public void onPostSuccess(JSONObject response) {
		/**
		 * resultCode, 000-成功 非000-失败
		 */  
		Message msg = handler.obtainMessage();
		msg.what = wwhat;
		 
		try {
				
		    String resultStr = response.getJSONObject("resultParam").toString();
	        
			reusltStrObj = gson.fromJson(resultStr, ResultStr.class);
			
			// Success requires both levels: outer resultCode "0" and an inner result JSON whose
			// "result" is "000"; for example, resultCode "0" with inner "001" gives arg1 1.
			if(reusltStrObj.resultCode.equals("0")){ 
				if(new JSONObject(reusltStrObj.result).getString("result").equals("000")){
					msg.arg1 = 0;
				}else{
					msg.arg1 = 1;
				}
			}else{
				msg.arg1 = 1;
			}
		
        } catch (Exception e) {
        	// A missing key, null field or malformed JSON also counts as failure, and the message
        	// is still sent below.
        	msg.arg1 = 1;
		}
		 
		handler.sendMessage(msg);
	}
	@Override
	public void onPostFail(Exception e) {
		// This override adds nothing beyond the base class handling.
		super.onPostFail(e);
		
	}

}
