/*
 * Fetches the templates of one template type for a staff member. staffId, deviceType, areaCode and
 * tempTypeId go into param through nullable, and the list of function ids is written as a JSON
 * array. The constructor fills every field before formRequest runs. The reply is parsed as
 * SearchTemplatesResult, the same type the keyword search uses.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.SearchTemplatesResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按模板类型查询模板
 */
public class GetTemplateListByTempIdRequest extends ClientRequest {

	public final String TAG = "GetTemplateListByTempIdRequest";

	private String staffId;
	private String deviceType;
	private String areaCode;
	private String tempTypeId;
	private List<Integer> funcIds;
	private String actionCode;

	public GetTemplateListByTempIdRequest(Handler handler, int wwhat, String staffId, String deviceType, String areaCode, String tempTypeId, List<Integer> funcIds, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.deviceType = deviceType;
		this.areaCode = areaCode;
		this.tempTypeId = tempTypeId;
		this.funcIds = funcIds;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("staffId", nullable(staffId));
			param.put("deviceType", nullable(deviceType));
			param.put("areaCode", nullable(areaCode));
			param.put("tempTypeId", nullable(tempTypeId));
			// org.json's put removes the key when given a Java null, so JSONObject.NULL keeps
			// "funcIds" present as a JSON null. Otherwise the list's current elements become an
			// array: a list of 3 and 7 is sent as "funcIds":[3,7].
			param.put("funcIds", funcIds == null ? JSONObject.NULL : new JSONArray(funcIds));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, SearchTemplatesResult.class);
	}

}
