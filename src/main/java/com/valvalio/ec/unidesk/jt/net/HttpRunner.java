/*
 * Runs each HTTP request on a shared thread pool with its own client. It turns the reply into a
 * JSONObject, or into a RequestException with a user-facing message, and posts that outcome to the
 * main looper for the caller's Callback. A static set tracks requests in flight. A generation
 * counter records when each request was issued; stopAll bumps the counter and aborts every tracked
 * request, so any result posted after that is dropped on the main thread.
 */
package com.valvalio.ec.unidesk.jt.net;

import android.os.Handler;
import android.os.Looper;

import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程执行HTTP请求, 应答体解析为一个JSON对象后回到主线程交给回调
 */
class HttpRunner {

	private static final String TAG = "HttpRunner";

	interface Callback {
		void onSuccess(JSONObject response);

		void onFail(RequestException e);
	}

	/**
	 * A cached pool creates threads on demand with no upper bound, so simultaneous requests run in
	 * parallel.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Guarded by its own monitor; a request is added before submission and removed in finally
	 * whatever the outcome.
	 */
	private static final Set<HttpUriRequest> running = new HashSet<HttpUriRequest>();

	/** stop() 之后递增, 之前发出的请求不再回调 */
	private static volatile int generation = 0;

	static void execute(final HttpUriRequest request, final Callback callback) {
		// Captured on the caller's thread before submission, so a stopAll after this point cancels
		// delivery even if the request has not started.
		final int gen = generation;
		synchronized (running) {
			running.add(request);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject response = null;
				RequestException error = null;
				HttpParams params = new BasicHttpParams();
				// Timeouts are read from Constants for every request, so a change applies to the
				// next request.
				HttpConnectionParams.setConnectionTimeout(params, Constants.getInstance().connTimeout);
				HttpConnectionParams.setSoTimeout(params, Constants.getInstance().soTimeout);
				DefaultHttpClient client = new DefaultHttpClient(params);
				try {
					HttpResponse httpResponse = client.execute(request);
					int status = httpResponse.getStatusLine().getStatusCode();
					// A reply without an entity counts as an empty body, which then fails JSON
					// parsing when the status is 200.
					String body = httpResponse.getEntity() == null ? ""
							: EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					Log.d(TAG, request.getURI() + " -> " + status + " " + body);
					// Any status other than 200, including other 2xx codes, is a failure that
					// carries the status number, and the body is not parsed.
					if (status != 200) {
						error = new RequestException("服务器异常(" + status + ")，请稍后再试", null);
					} else {
						response = new JSONObject(body);
					}
				} catch (JSONException e) {
					error = new RequestException("数据格式错误", e);
				} catch (ConnectTimeoutException e) {
					error = new RequestException("网络连接超时，请稍后再试", e);
				} catch (SocketTimeoutException e) {
					error = new RequestException("网络连接超时，请稍后再试", e);
				} catch (IOException e) {
					error = new RequestException("网络连接失败，请检查网络", e);
				} catch (RuntimeException e) {
					error = new RequestException("网络请求失败", e);
				} finally {
					// Each request owns its client, so shutting down its connection manager here
					// releases the connection on every path.
					client.getConnectionManager().shutdown();
					synchronized (running) {
						running.remove(request);
					}
				}
				if (error != null) {
					Log.e(TAG, request.getURI() + " failed: " + error.getMsg());
				}
				final JSONObject result = response;
				final RequestException failure = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// This check runs on the main thread, so a stopAll that runs after the
						// request finished but before this post still suppresses delivery.
						if (gen != generation) {
							return;
						}
						if (failure == null) {
							callback.onSuccess(result);
						} else {
							callback.onFail(failure);
						}
					}
				});
			}
		});
	}

	/**
	 * 中止所有未完成的请求, 它们不再回调
	 */
	static void stopAll() {
		// Incremented before aborting, so failures caused by the abort itself are dropped as
		// stale.
		generation++;
		HttpUriRequest[] requests;
		synchronized (running) {
			// Takes a snapshot and clears the set under the lock. The aborts run outside it, so
			// worker threads removing their own requests do not block.
			requests = running.toArray(new HttpUriRequest[running.size()]);
			running.clear();
		}
		for (HttpUriRequest r : requests) {
			r.abort();
		}
	}

}
