/*
 * Sends one gateway request as soon as it is constructed, with staff, area and device fields plus
 * a category given as JSON text. The reply reaches the handler as an AddCategoryResult through
 * sendResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.AddCategoryResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增分类
 */
public class AddCategoryRequest extends ClientRequest {

	public final String TAG = "AddCategoryRequest";

	private String staffId;
	private String areaCode;
	private String deviceType;
	private String strCategory;
	private String actionCode;

	public AddCategoryRequest(Handler handler, int wwhat, String staffId, String areaCode, String deviceType, String strCategory, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.deviceType = deviceType;
		this.strCategory = strCategory;
		this.actionCode = actionCode;
		// Runs last so every field read by appendMainBody is already set; constructing the object
		// is the send.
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
			// jsonValue embeds the category as a nested JSON object or array when the text parses,
			// and as a plain string otherwise.
			param.put("category", jsonValue(strCategory));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, AddCategoryResult.class);
	}

}
