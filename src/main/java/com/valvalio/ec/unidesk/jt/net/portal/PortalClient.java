/*
 * Sends asynchronous POSTs to the portal through one static AsyncHttpClient shared by every
 * caller. Each post first reapplies the connect and response timeouts from Constants. It then
 * turns a relative url into an absolute one and logs it before posting.
 */
package com.valvalio.ec.unidesk.jt.net.portal;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.utils.Log;

/**
 * 门户(上传等)的异步请求客户端; 不是完整地址的url按门户地址 Constants.portalYiUrl 补全
 */
public class PortalClient {

	public static final String TAG = "PortalClient";

	public static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		applyTimeout();
		String absoluteUrl = getAbsoluteUrl(url);
		Log.d(TAG, "post " + absoluteUrl);
		client.post(absoluteUrl, params, responseHandler);
	}

	private static void applyTimeout() {
		// The timeouts are read again on every post, so a change in Constants takes effect on the
		// next request. They are set on the shared client, so they apply to all its users.
		client.setConnectTimeout(Constants.getInstance().connTimeout);
		client.setResponseTimeout(Constants.getInstance().soTimeout);
	}

	private static String getAbsoluteUrl(String url) {
		if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return Constants.getInstance().portalYiUrl + url;
	}

}
