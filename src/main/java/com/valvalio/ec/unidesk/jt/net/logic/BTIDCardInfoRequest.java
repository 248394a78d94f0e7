/*
 * Posts a JSON body holding a mac and a userInfo value to the decodeUserInfo address when the
 * device has a network, and otherwise reports failure to the caller's Handler. The body is built
 * once in the constructor, and start() sends it. Replies go straight to the caller's
 * JsonHttpResponseHandler, so this class never sees the response. The offline path both posts a
 * message with arg1 -1 and closes the shared progress dialog on the UI thread.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.net.RequestException;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class BTIDCardInfoRequest{

    private Context mContext;
	String mac;
	String userInfo;

	Handler handler;
	int wwhat;
	JsonHttpResponseHandler jsonHttpResponseHandler;
	JSONObject paramsObject;
	
	public BTIDCardInfoRequest(Context context,Handler handler, int wwhat,String mac,String userInfo, JsonHttpResponseHandler jsonHttpResponseHandler) {
		this.mContext = context;
		this.mac = mac;
		this.userInfo = userInfo;
		
	     this.handler = handler;
	     this.wwhat = wwhat;
	     this.jsonHttpResponseHandler = jsonHttpResponseHandler;
	     
	     // Built here rather than in start(), so repeated start() calls send the same body; a
	     // failed put is only printed, and the keys already added stay.
	     paramsObject = new JSONObject();
		  try {
			paramsObject.put("mac", this.mac);
			paramsObject.put("userInfo", this.userInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		if (CommonUtil.isNetworkAvailable(CommonApplication.getInstance())) {
			HttpUtil.post(Constants.getInstance().decodeUserInfo, paramsObject.toString(),
					jsonHttpResponseHandler);
		} else {
			RequestException exception = new RequestException();
			exception.setMsg("网络未连接，请检查网络");
			Message msg = Message.obtain();
			// arg1 -1 marks failure to the Handler, what echoes wwhat so the receiver can tell
			// which request this is, and obj carries the text for the user.
			msg.arg1 = -1;
			msg.what = wwhat;
			msg.obj = "网络未连接，请检查网络";
			handler.sendMessage(msg);
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Run through runOnUiThread because dialogs must be touched on the UI thread;
					// the cast above means mContext must be an Activity.
					CommonUtil.closeCommonProgressDialog();
				}
			});
		}
     }
}
