/*
 * Queries the to-do list of a user, filtered by status and task type and limited by a row count.
 * The four values go into param through nullable, and instId goes to the base constructor. The
 * reply is parsed as QueryTaskListResult.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;

import com.valvalio.ec.unidesk.jt.models.http.QueryTaskListResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按条件查询待办列表
 */
public class QueryTaskListRequest extends ClientRequest {

	public final String TAG = "QueryTaskListRequest";

	private String uname;
	private String status;
	private String taskType;
	/**
	 * rows is a String, like status and taskType, so a numeric row count is passed as text, for
	 * example "10".
	 */
	private String rows;
	private String actionCode;

	public QueryTaskListRequest(Handler handler, int wwhat, String uname, String status, String taskType, String rows, long instId, String actionCode) {
		super(handler, wwhat, instId);
		this.uname = uname;
		this.status = status;
		this.taskType = taskType;
		this.rows = rows;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("uname", nullable(uname));
			param.put("status", nullable(status));
			param.put("taskType", nullable(taskType));
			param.put("rows", nullable(rows));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		sendResult(response, QueryTaskListResult.class);
	}

}
