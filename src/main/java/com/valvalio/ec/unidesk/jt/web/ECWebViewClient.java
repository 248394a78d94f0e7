/*
 * Relays a WebView's page lifecycle to a PageStatusListener and lets that listener decide which
 * links to take over. Requests whose last path segment is a key of Constants.jsMap are answered by
 * the listener's loadLocationJs, and a null answer falls back to normal loading.
 */
package com.valvalio.ec.unidesk.jt.web;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvalio.ec.unidesk.jt.datastore.Constants;

public class ECWebViewClient extends WebViewClient {
	/**
	 * Must not be null; every callback uses it without a check.
	 */
	private PageStatusListener mStatusListener = null;

	public ECWebViewClient(PageStatusListener pStatusListener) {
		super();
		this.mStatusListener = pStatusListener;
	}

	/**
	 * 页面加载开始
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		mStatusListener.onPageStarted();
	}

	/**
	 * 页面加载结束
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		mStatusListener.onPageFinished();
		super.onPageFinished(view, url);
	}

	/**
	 * 加载错误
	 */
	@Override
	public void onReceivedError(WebView v, int errorCode, String des, String url) {
		mStatusListener.onPageError();
		super.onReceivedError(v, errorCode, des, url);
	}

	/**
	 * url拦截
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// 没有被处理 继续剩下工作
		if (mStatusListener.overrideOtherUrlLoading(url)) {
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * 二级制流拦截
	 */
	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		String[] splits = url.split("/");
		WebResourceResponse response = null;
		if (splits != null
				&& Constants.jsMap.containsKey(splits[splits.length - 1])) {
			response = mStatusListener.loadLocationJs(Constants.jsMap
					.get(splits[splits.length - 1]));
		}
		// 调用父类
		if (response == null) {
			response = super.shouldInterceptRequest(view, url);
		}
		return response;
	}

	/*
	 * 处理https 请求
	 *
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		super.onReceivedSslError(view, handler, error); // 证书错误时取消加载
	}

	/**
	 * 回调接口，用于处理页面状态
	 *
	 */
	public interface PageStatusListener {
		public void onPageStarted();

		public void onPageFinished();

		public void onPageError();

		public boolean overrideOtherUrlLoading(String url);

		public WebResourceResponse loadLocationJs(String url);
	}

}
