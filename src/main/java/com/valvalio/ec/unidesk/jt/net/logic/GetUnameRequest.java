/*
 * Fetches authorization information for a person from getUnameUrl, sending a person code, name and
 * area code plus a fixed systemId, all encoded into one params value. Replies and transport
 * failures both end as one message to the caller's Handler carrying wwhat: arg1 holds the result
 * code, and obj holds either an UnameResult or a failure text.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.http.UnameResult;
import com.valvalio.ec.unidesk.jt.net.LoginRequest;
import com.valvalio.ec.unidesk.jt.net.RequestException;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;

import org.json.JSONObject;

/**
 *	获取鉴权信息的请求协议
 *
 */
public class GetUnameRequest extends LoginRequest {
	public final String TAG = "GetUnameRequest";
	
	private String personCode;
	private String personName; 
	private String areaCode;
	private String actionCode;
	
	public GetUnameRequest(   Handler handler, int wwhat, String personCode, String personName, String areaCode, String actionCode) {
		super(  handler, wwhat);
		this.personCode = personCode;
		this.personName = personName;
		this.areaCode = areaCode;
		this.actionCode = actionCode;
		formRequest(false, Constants.getInstance().getUnameUrl);
	}
	
	
	@Override
	protected RequestParam appendMainBody() {
		JSONObject paramsObject = new JSONObject();
		LoginRequest.RequestParam param = null;
		try {
			paramsObject.put("personCode", personCode);
			paramsObject.put("personName", personName);
			paramsObject.put("areaCode", areaCode);
 			paramsObject.put("systemId", "103");
			// The JSON text is passed through Des3Util.encode and sent under the key "params",
			// unlike the login requests, which use "param".
			String encode = Des3Util.encode(paramsObject.toString());
			param = new LoginRequest.RequestParam().with("params", encode);
		} catch (Exception e) {
			// If building or encoding fails, param stays null and null is returned.
			e.printStackTrace();
		}
		return param;
	}
	
	@Override
	public void onPostSuccess(JSONObject response) {
        String resultStr = response.toString();
	    Log.d("UName = ", resultStr);
        try {
			if (resultStr != null) {
				//进行解析
				Message msg = Message.obtain();
				msg.what = wwhat;
				// getString throws when resultCode is absent, which lands in the catch below and
				// sends the same failure as a code other than "0".
				if("0".equals(response.getString("resultCode"))){
					UnameResult unameResult = gson.fromJson(resultStr, UnameResult.class);
					// arg1 comes from the resultCode that UnameResult parsed, the same field
					// already checked to be "0".
					msg.arg1 = unameResult.resultCode;
					msg.obj = unameResult;
				}else{
					msg.arg1 = -1;
					msg.obj = "获取鉴权信息失败";				
				}
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Any other error, such as a body that cannot be mapped to UnameResult, gives arg1 -1
			// with the same failure text, so receivers see one shape for every failure.
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.what = wwhat; 
			msg.obj = "获取鉴权信息失败";
			handler.sendMessage(msg);
		}
	}


	@Override
	public void onPostFail(Exception e) {	
        Message msg = Message.obtain();
        msg.arg1 = -1;
        msg.what = wwhat;
        // The exception is cast to RequestException, so any other type reaching here throws; its
        // message becomes obj.
        msg.obj = ((RequestException)e).getMsg();
        handler.sendMessage(msg);
	}

}
