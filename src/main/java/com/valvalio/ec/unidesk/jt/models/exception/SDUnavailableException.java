/*
 * Checked exception storing its text in msg, which the overridden getMessage returns in place of
 * the unset Throwable message.
 */
package com.valvalio.ec.unidesk.jt.models.exception;

/**
 * 当SD不可用时抛出本异常
 */
public class SDUnavailableException extends Exception {

	private String msg = null;

	public SDUnavailableException(String msg) {
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
}
