/*
 * Local subclass of the loopj byte response handler, adding nothing beyond the base constructor.
 */
package com.valvalio.ec.unidesk.jt.net.asyncClient;

/**
 * 异步请求的字节应答处理, 即 loopj 的 AsyncHttpResponseHandler
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

	public AsyncHttpResponseHandler() {
		super();
	}

}
