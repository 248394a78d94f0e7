/*
 * Sends a gateway request on construction that adds category, group and instance tiles in one
 * call. The reply reaches the handler as an AddPostsResult via sendResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.AddPostsResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加磁贴(分类, 分组, 实例)
 */
public class AddGroupInstRequest extends ClientRequest {

	public final String TAG = "AddGroupInstRequest";

	private String staffId;
	private String deviceType;
	private String areaCode;
	private String strCategory;
	private String strInst;
	private String strGroup;
	private String actionCode;

	/**
	 * The argument order here is staffId, deviceType, areaCode, unlike the area-before-device
	 * order of the other requests in this package.
	 */
	public AddGroupInstRequest(Handler handler, int wwhat, String staffId, String deviceType, String areaCode, String strCategory, String strInst, String strGroup, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.deviceType = deviceType;
		this.areaCode = areaCode;
		this.strCategory = strCategory;
		this.strInst = strInst;
		this.strGroup = strGroup;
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
			// All three structures arrive as JSON text and are embedded through jsonValue; a null
			// one is sent as JSON null, so its key is still present.
			param.put("category", jsonValue(strCategory));
			param.put("inst", jsonValue(strInst));
			param.put("group", jsonValue(strGroup));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, AddPostsResult.class);
	}

}
