/*
 * Checked exception that keeps its text in its own msg field; getMessage is overridden to return
 * it, since the superclass is never given the message.
 */
package com.valvalio.ec.unidesk.jt.models.exception;

/**
 * 当SD空余存储小于阀值时抛出本异常
 */
public class SDNotEnouchSpaceException extends Exception {

	private String msg = null;

	public SDNotEnouchSpaceException(String msg) {
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
}
