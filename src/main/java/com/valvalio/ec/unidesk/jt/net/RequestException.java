/*
 * A network failure carrying a user-facing message. getMessage returns that message and falls back
 * to the exception's own message when it is null.
 */
package com.valvalio.ec.unidesk.jt.net;

/**
 * 网络请求异常, msg 为给用户看的提示
 */
public class RequestException extends Exception {

	private static final long serialVersionUID = 1L;

	private String msg;

	public RequestException() {
		super();
	}

	public RequestException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg != null ? msg : super.getMessage();
	}

}
