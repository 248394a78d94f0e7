/*
 * String-only reply with timestamp, serial number, interface id, result and description.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * EM工号合法性校验结果
 */
public class EmVerifyResult {

	public String timeStamp;

	public String serialNumber;

	public String interfaceId;

	public String result;

	public String description;
}
