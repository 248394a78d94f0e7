/*
 * Looks up a staff member's area with a GET request and passes the reply, mapped onto
 * GetAreaResult, to the caller's Handler in obj.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.models.http.GetAreaResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONObject;

//请求参数: staffId (员工号)
public class GetUserAreaRequest extends ClientRequest {
	public final String TAG = "GetUserAreaRequest";

	public GetUserAreaRequest(Handler handler, int wwhat, String staffId, String url) {
		super(handler, wwhat);
			// staffId is appended as it is, without encoding, so for url U and staffId 123 the
			// request goes to U?staffId=123; the url must not already carry a query.
			String real_url = url +  "?staffId=" + staffId;
		formGetRequest(real_url);

	}

	@Override
	protected JSONRequest appendMainBody() {
		// A GET carries no body, so no JSONRequest is built.
		return null;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		String resultStr = response.toString();
		GetAreaResult result = gson.fromJson(resultStr, GetAreaResult.class);
		Message msg = Message.obtain();
		msg.what = wwhat;

		msg.obj = result;
		handler.sendMessage(msg);
	}

	@Override
	public void onPostFail(Exception e) {
		super.onPostFail(e);
	}

}
