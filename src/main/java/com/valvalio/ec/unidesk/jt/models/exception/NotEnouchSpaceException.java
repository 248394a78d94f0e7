/*
 * Checked exception whose overridden getMessage returns its own msg field, because the Throwable
 * message is never set.
 */
package com.valvalio.ec.unidesk.jt.models.exception;

/**
 * 当机身空余存储小于阀值时抛出本异常
 */
public class NotEnouchSpaceException extends Exception {

	private String msg = null;

	public NotEnouchSpaceException(String msg) {
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
}
