/*
 * Sends JSON POST requests through one shared asynchronous HTTP client, and the response handler
 * is invoked when the reply arrives.
 */
package com.valvalio.ec.unidesk.jt.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.valvalio.ec.unidesk.jt.datastore.Constants;

import org.apache.http.entity.StringEntity;

/**
 * 异步HTTP工具类
 */
public class HttpUtil {

	public static final String TAG = "HttpUtil";

	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * 以 application/json 提交一段JSON文本, 应答交给 handler
	 */
	public static void post(String url, String json, JsonHttpResponseHandler handler) {
		// Timeouts are reapplied to the shared client on every call, so a change to the values in
		// Constants takes effect with the next request.
		client.setConnectTimeout(Constants.getInstance().connTimeout);
		client.setResponseTimeout(Constants.getInstance().soTimeout);
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType("application/json; charset=UTF-8");
		// The full request body, including any credentials it contains, is logged at debug level
		// whenever Log.DEBUG is true.
		Log.d(TAG, "post " + url + " " + json);
		client.post(null, url, entity, "application/json; charset=UTF-8", handler);
	}

}
