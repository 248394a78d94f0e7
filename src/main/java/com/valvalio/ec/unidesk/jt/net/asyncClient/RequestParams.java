/*
 * Local subclass of loopj request parameters, adding only a serialVersionUID and a default
 * constructor.
 */
package com.valvalio.ec.unidesk.jt.net.asyncClient;

/**
 * 异步请求参数(含文件), 即 loopj 的 RequestParams
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

	private static final long serialVersionUID = 1L;

	public RequestParams() {
		super();
	}

}
