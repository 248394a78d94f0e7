/*
 * Base for login-type requests that send plain key-value pairs instead of a gateway JSON body. The
 * subclass fills a RequestParam, and formRequest encodes it as a query string or form body and
 * hands it to HttpRunner. The callback passes the parsed JSON reply to onPostSuccess or onPostFail
 * on the main thread. There is no instId, no default URL and no resultParam unwrapping; subclasses
 * read the raw JSONObject themselves.
 */
package com.valvalio.ec.unidesk.jt.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录类请求的基类
 * <p/>
 * 请求为 RequestParam 的键值对: POST 表单(application/x-www-form-urlencoded, UTF-8), GET 时作为查询串;
 * 应答体为一个JSON对象. 失败时默认发送 what=0, arg1=wwhat, Bundle 中 errorMsg(提示)
 */
public abstract class LoginRequest {

	public static final String TAG = "LoginRequest";

	protected Handler handler;

	protected int wwhat;

	protected Gson gson = new GsonBuilder().create();

	/**
	 * 请求参数, with 可链式调用
	 */
	public static class RequestParam {

		/**
		 * Keeps insertion order and allows repeated keys; each with call appends another pair.
		 */
		private List<NameValuePair> pairs = new ArrayList<NameValuePair>();

		public RequestParam with(String key, String value) {
			pairs.add(new BasicNameValuePair(key, value));
			return this;
		}

		public List<NameValuePair> getPairs() {
			return pairs;
		}

		@Override
		public String toString() {
			// Example: with("a","1 2").with("b","x") gives a=1+2&b=x, and no pairs give an empty
			// string.
			return URLEncodedUtils.format(pairs, "UTF-8");
		}
	}

	public LoginRequest(Handler handler, int wwhat) {
		this.handler = handler;
		this.wwhat = wwhat;
	}

	/**
	 * 组装请求参数
	 */
	protected abstract RequestParam appendMainBody();

	/**
	 * 提交请求
	 * @param isGet true 时GET(参数为查询串), 否则POST表单
	 * @param url 完整地址
	 */
	protected void formRequest(boolean isGet, String url) {
		RequestParam param = appendMainBody();
		// A null from the subclass becomes an empty set, so GET sends the bare url and POST sends
		// an empty form.
		if (param == null) {
			param = new RequestParam();
		}
		Log.d(TAG, url + " <- " + param);
		try {
			if (isGet) {
				String query = param.toString();
				// The query is appended only when non-empty, after & if url already has a query
				// and after ? otherwise.
				String getUrl = StringUtils.isEmpty(query) ? url : url + (url.contains("?") ? "&" : "?") + query;
				HttpRunner.execute(new HttpGet(getUrl), callback);
			} else {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(param.getPairs(), "UTF-8"));
				HttpRunner.execute(post, callback);
			}
		} catch (Exception e) {
			// Failures while building the request, such as a malformed url, are reported
			// synchronously on the calling thread.
			callback.onFail(new RequestException("请求地址错误", e));
		}
	}

	private final HttpRunner.Callback callback = new HttpRunner.Callback() {
		@Override
		public void onSuccess(JSONObject response) {
			onPostSuccess(response);
		}

		@Override
		public void onFail(RequestException e) {
			onPostFail(e);
		}
	};

	public abstract void onPostSuccess(JSONObject response);

	/**
	 * Uses the same message fallback as ClientRequest, but the Bundle holds only errorMsg.
	 */
	public void onPostFail(Exception e) {
		String errorMsg = e instanceof RequestException ? ((RequestException) e).getMsg() : null;
		if (StringUtils.isEmpty(errorMsg)) {
			errorMsg = "网络请求失败，请稍后再试";
		}
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = wwhat;
		Bundle data = new Bundle();
		data.putString("errorMsg", errorMsg);
		msg.setData(data);
		handler.sendMessage(msg);
	}

}
