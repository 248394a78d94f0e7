/*
 * Base for requests to the desktop gateway. A subclass builds a JSONRequest in appendMainBody, and
 * formRequest sends it through HttpRunner. The shared callback then hands the result, on the main
 * thread, to onPostSuccess or onPostFail. Subclasses usually pass the reply to sendResult with a
 * target type; it unwraps resultParam, parses its result text with Gson and posts one Message to
 * the handler. Each Message carries the wwhat and instId fixed at construction.
 */
package com.valvalio.ec.unidesk.jt.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Type;
import java.net.URLEncoder;

/**
 * 桌面网关请求的基类
 * <p/>
 * 请求体为 JSONRequest 报文(application/json), 默认发往 Constants.desktopUrl;
 * 应答: {"resultParam":{"resultCode":"0","result":"业务结果的JSON文本"}}
 * <p/>
 * 失败时默认发送 what=0, arg1=wwhat, Bundle 中 errorMsg(提示) 和 instId
 */
public abstract class ClientRequest {

	public static final String TAG = "ClientRequest";

	protected Handler handler;

	/**
	 * In the base paths this is the what of a success message and the arg1 of a failure message,
	 * whose what is 0.
	 */
	protected int wwhat;

	/**
	 * Stays 0 when the two-argument constructor is used; it is copied into every message Bundle
	 * under instId.
	 */
	protected long instId;

	protected Gson gson = new GsonBuilder().create();

	/**
	 * Holds the resultParam parsed by the latest sendResult call; each call overwrites it.
	 */
	protected ResultStr reusltStrObj;

	public ClientRequest(Handler handler, int wwhat) {
		this.handler = handler;
		this.wwhat = wwhat;
	}

	public ClientRequest(Handler handler, int wwhat, long instId) {
		this(handler, wwhat);
		this.instId = instId;
	}

	/**
	 * 组装请求报文
	 */
	protected abstract JSONRequest appendMainBody();

	/**
	 * 向桌面网关提交请求
	 */
	protected void formRequest() {
		formRequest(false, "");
	}

	/**
	 * 提交请求
	 * @param isGet true 时以GET方式把报文放在参数 param 中
	 * @param url 为空时使用桌面网关地址
	 */
	protected void formRequest(boolean isGet, String url) {
		// An empty url falls back to the gateway address, read from Constants at send time.
		String realUrl = StringUtils.isEmpty(url) ? Constants.getInstance().desktopUrl : url;
		JSONRequest request = appendMainBody();
		// A null body from the subclass is sent as an empty JSON object.
		String body = request == null ? "{}" : request.toString();
		Log.d(TAG, realUrl + " <- " + body);
		try {
			if (isGet) {
				// A realUrl ending in p?a=1 gets &param=..., and one without a ? gets ?param=...;
				// the whole JSON body is URL-encoded as UTF-8.
				String getUrl = realUrl + (realUrl.contains("?") ? "&" : "?") + "param="
						+ URLEncoder.encode(body, "UTF-8");
				HttpRunner.execute(new HttpGet(getUrl), callback);
			} else {
				HttpPost post = new HttpPost(realUrl);
				StringEntity entity = new StringEntity(body, "UTF-8");
				// Sets the content type explicitly so the gateway reads the body as UTF-8 JSON and
				// not as the entity's default text type.
				entity.setContentType("application/json; charset=UTF-8");
				post.setEntity(entity);
				HttpRunner.execute(post, callback);
			}
		} catch (Exception e) {
			// Errors while building the request (bad URL, encoding) land here on the calling
			// thread, so onPostFail runs synchronously and not through the main looper as network
			// failures do.
			callback.onFail(new RequestException("请求地址错误", e));
		}
	}

	/**
	 * 以GET方式请求url, 应答为一个JSON对象
	 */
	protected void formGetRequest(String url) {
		Log.d(TAG, "GET " + url);
		try {
			HttpRunner.execute(new HttpGet(url), callback);
		} catch (Exception e) {
			callback.onFail(new RequestException("请求地址错误", e));
		}
	}

	/**
	 * As a field initializer it exists before subclass constructors run, so a subclass may call
	 * formRequest from its constructor.
	 */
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
	 * Only a RequestException supplies its message; any other exception, or an empty message, gets
	 * the generic retry text.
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
		data.putLong("instId", instId);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 解析网关应答并发送: what=wwhat, arg1=resultCode, obj=result解析成的对象, Bundle 中 instId;
	 * 解析不了时按失败处理
	 */
	protected void sendResult(JSONObject response, Type type) {
		// This default message is used if anything below throws. It is replaced by the result text
		// when the gateway returns a non-zero code with a non-empty result.
		String errorMsg = "数据格式错误";
		try {
			reusltStrObj = gson.fromJson(response.getJSONObject("resultParam").toString(), ResultStr.class);
			// Example: resultCode "3" with result text that is not valid JSON makes the parse
			// below throw, and the failure message becomes that text.
			if (!"0".equals(reusltStrObj.resultCode) && !StringUtils.isEmpty(reusltStrObj.result)) {
				errorMsg = reusltStrObj.result;
			}
			// A non-zero code whose result still parses into type is delivered as a normal message
			// with that code in arg1; only a failure here sends a failure message.
			Object obj = gson.fromJson(reusltStrObj.result, type);
			if (obj == null) {
				// Gson returns null for null or empty input, and that case is treated as a failure
				// rather than sending a null obj.
				throw new IllegalStateException("empty result");
			}
			Message msg = Message.obtain();
			msg.what = wwhat;
			// A non-numeric resultCode throws here and takes the failure path with the
			// format-error text.
			msg.arg1 = Integer.parseInt(reusltStrObj.resultCode);
			msg.obj = obj;
			Bundle data = new Bundle();
			data.putLong("instId", instId);
			msg.setData(data);
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e(TAG, "sendResult: " + e.getMessage());
			RequestException re = new RequestException();
			re.setMsg(errorMsg);
			onPostFail(re);
		}
	}

	/**
	 * 调用方传来的JSON文本转成JSON值放进参数, null 转为 JSONObject.NULL
	 */
	protected static Object jsonValue(String text) {
		if (text == null) {
			return JSONObject.NULL;
		}
		try {
			// Example: "[1,2]" becomes a JSONArray and an object text becomes a JSONObject. Input
			// such as "42", "abc" or malformed text comes back as the original string, so numbers
			// are never converted.
			Object value = new JSONTokener(text).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return value;
			}
		} catch (Exception e) {
			Log.d(TAG, "not json: " + text);
		}
		return text;
	}

	/**
	 * null 转为 JSONObject.NULL
	 */
	protected static Object nullable(Object value) {
		// JSONObject.put with null removes the key. Substituting JSONObject.NULL keeps the key and
		// sends an explicit null.
		return value == null ? JSONObject.NULL : value;
	}

}
