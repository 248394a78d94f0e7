/*
 * Looks up the deleted categories for one staff member, area and device type. The constructor
 * stores the values before formRequest runs, and appendMainBody puts them in param through
 * nullable. The reply is parsed as GetCallbackCategoryResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.GetCallbackCategoryResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询已删除的分类
 */
public class QueryDeleteCateRequest extends ClientRequest {

	public final String TAG = "QueryDeleteCateRequest";

	private String staffId;
	private String areaCode;
	private String deviceType;
	private String actionCode;

	public QueryDeleteCateRequest(Handler handler, int wwhat, String staffId, String areaCode, String deviceType, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.deviceType = deviceType;
		this.actionCode = actionCode;
		// The parameter order is staffId, areaCode, deviceType, unlike GetTemplateTypeRequest's
		// staffId, deviceType, areaCode. A swap at a call site still compiles because all three
		// are Strings.
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("staffId", nullable(staffId));
			param.put("areaCode", nullable(areaCode));
			param.put("deviceType", nullable(deviceType));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, GetCallbackCategoryResult.class);
	}

}
