/*
 * Sends a gateway request on construction that binds a third-party account for the staff member
 * and device. The reply reaches the handler as a list of BindingAcctResult through sendResult. All
 * seven fields are plain strings sent as given, with null turned into JSON null.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.google.gson.reflect.TypeToken;
import com.valvalio.ec.unidesk.jt.models.http.BindingAcctResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定第三方应用账号, 业务编码即应用的 bindAccountServiceCode
 */
public class BindingAcctRequest extends ClientRequest {

	public final String TAG = "BindingAcctRequest";

	private String staffId;
	private String sid;
	private String acctName;
	private String acctPwd;
	private String areaCode;
	private String type;
	private String deviceId;
	private String actionCode;

	public BindingAcctRequest(Handler handler, int wwhat, String staffId, String sid, String acctName, String acctPwd, String areaCode, String type, String deviceId, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.sid = sid;
		this.acctName = acctName;
		this.acctPwd = acctPwd;
		this.areaCode = areaCode;
		this.type = type;
		this.deviceId = deviceId;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("staffId", nullable(staffId));
			param.put("sid", nullable(sid));
			param.put("acctName", nullable(acctName));
			param.put("acctPwd", nullable(acctPwd));
			param.put("areaCode", nullable(areaCode));
			param.put("type", nullable(type));
			param.put("deviceId", nullable(deviceId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		// The anonymous TypeToken subclass keeps the generic List<BindingAcctResult> type at run
		// time, which a class literal cannot express. Gson needs it to build the element objects
		// instead of plain maps.
		sendResult(response, new TypeToken<List<BindingAcctResult>>() {
		}.getType());
	}

}
