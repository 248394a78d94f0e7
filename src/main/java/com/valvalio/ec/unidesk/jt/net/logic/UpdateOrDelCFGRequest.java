/*
 * Sends one batch of desktop-configuration changes: the categories, groups and instances to delete
 * or update, each already given as a String. staffId, areaCode and deviceType go through nullable,
 * while the six change lists go through jsonValue. All of it is attached to one param under the
 * action code. The constructor stores all twelve arguments before formRequest runs, and the reply
 * is parsed as SimpleResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除与更新桌面配置(分类, 分组, 实例)
 */
public class UpdateOrDelCFGRequest extends ClientRequest {

	public final String TAG = "UpdateOrDelCFGRequest";

	private String staffId;
	private String areaCode;
	private String deviceType;
	private String arrCategoryForDelete;
	private String arrCategoryForUpdate;
	private String arrGroupForDelete;
	private String arrGroupForUpdate;
	private String arrInstForDelete;
	private String arrInstForUpdate;
	private String actionCode;

	/**
	 * The six change lists come in this order: category delete, category update, group delete,
	 * group update, instance delete, instance update. A swapped pair still compiles because all
	 * are Strings, so call sites must keep this order.
	 */
	public UpdateOrDelCFGRequest(Handler handler, int wwhat, String staffId, String areaCode, String deviceType, String arrCategoryForDelete, String arrCategoryForUpdate, String arrGroupForDelete, String arrGroupForUpdate, String arrInstForDelete, String arrInstForUpdate, String actionCode) {
		super(handler, wwhat);
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.deviceType = deviceType;
		this.arrCategoryForDelete = arrCategoryForDelete;
		this.arrCategoryForUpdate = arrCategoryForUpdate;
		this.arrGroupForDelete = arrGroupForDelete;
		this.arrGroupForUpdate = arrGroupForUpdate;
		this.arrInstForDelete = arrInstForDelete;
		this.arrInstForUpdate = arrInstForUpdate;
		this.actionCode = actionCode;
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
			// Each list is passed in as text and goes through jsonValue, unlike the three
			// identifying fields above, which use nullable.
			param.put("arrCategoryForDelete", jsonValue(arrCategoryForDelete));
			param.put("arrCategoryForUpdate", jsonValue(arrCategoryForUpdate));
			param.put("arrGroupForDelete", jsonValue(arrGroupForDelete));
			param.put("arrGroupForUpdate", jsonValue(arrGroupForUpdate));
			param.put("arrInstForDelete", jsonValue(arrInstForDelete));
			param.put("arrInstForUpdate", jsonValue(arrInstForUpdate));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, SimpleResult.class);
	}

}
