/*
 * Local subclass of the loopj text response handler, adding nothing beyond the base constructor.
 */
package com.valvalio.ec.unidesk.jt.net.asyncClient;

/**
 * 异步请求的文本应答处理, 即 loopj 的 TextHttpResponseHandler
 */
public abstract class TextHttpResponseHandler extends com.loopj.android.http.TextHttpResponseHandler {

	public TextHttpResponseHandler() {
		super();
	}

}
