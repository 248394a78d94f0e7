/*
 * Portal login check reply with status, message and the sid value.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class PortalLoginVerifyResult {

	// 状态码
	public String status;

	// 描述信息
	public String message;

	public String sid;

}
