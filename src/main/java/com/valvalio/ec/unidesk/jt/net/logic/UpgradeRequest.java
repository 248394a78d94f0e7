/*
 * Checks whether a newer app version exists. Device code, package code, version code, device type,
 * user id and OS version go into param through nullable. onPostSuccess then chooses between two
 * outcomes. When the server reports resultCode "0" with an empty result, the handler gets a
 * message under wwhat with a null obj. Any other reply goes through sendResult as UpgradeInfo.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.models.http.UpgradeInfo;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查新版本
 */
public class UpgradeRequest extends ClientRequest {

	public final String TAG = "UpgradeRequest";

	private String deviceCode;
	private String packageCd;
	private String versionCode;
	private String deviceType;
	private String userId;
	private String osVersion;
	private String actionCode;

	public UpgradeRequest(Handler handler, int wwhat, String deviceCode, String packageCd, String versionCode, String deviceType, String userId, String osVersion, String actionCode) {
		super(handler, wwhat);
		this.deviceCode = deviceCode;
		this.packageCd = packageCd;
		this.versionCode = versionCode;
		this.deviceType = deviceType;
		this.userId = userId;
		this.osVersion = osVersion;
		this.actionCode = actionCode;
		formRequest();
	}

	@Override
	protected JSONRequest appendMainBody() {
		JSONRequest request = new JSONRequest("", "1111", actionCode);
		JSONObject param = new JSONObject();
		try {
			param.put("deviceCode", nullable(deviceCode));
			param.put("packageCd", nullable(packageCd));
			param.put("versionCode", nullable(versionCode));
			param.put("deviceType", nullable(deviceType));
			param.put("userId", nullable(userId));
			param.put("osVersion", nullable(osVersion));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setParam(param);
		return request;
	}

	@Override
	public void onPostSuccess(JSONObject response) {
		// optJSONObject gives null when resultParam is missing or not an object, and that case
		// goes to sendResult. optString gives "" for a missing key, so an absent "result" reaches
		// isEmpty as an empty string.
		JSONObject resultParam = response.optJSONObject("resultParam");
		if (resultParam != null && "0".equals(resultParam.optString("resultCode"))
				&& StringUtils.isEmpty(resultParam.optString("result"))) {
			// 没有新版本: 结果为空
			Message msg = Message.obtain();
			msg.what = wwhat;
			msg.obj = null;
			// The receiver must read a null obj as "no new version". For example,
			// {"resultParam":{"resultCode":"0","result":""}} ends here, while a resultCode of "1"
			// falls through to sendResult.
			handler.sendMessage(msg);
			return;
		}
		sendResult(response, UpgradeInfo.class);
	}

}
