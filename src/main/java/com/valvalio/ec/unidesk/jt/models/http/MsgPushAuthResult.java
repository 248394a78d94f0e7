/*
 * Unlike the public-field beans here, it keeps its code and untyped payload private behind plain
 * getters and setters, so callers must cast the value from getObject.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class MsgPushAuthResult {
	private String resultCode;
	private Object object;

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return this.object;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultCode() {
		return this.resultCode;
	}
}
