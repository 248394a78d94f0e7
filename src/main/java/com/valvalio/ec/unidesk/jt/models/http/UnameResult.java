/*
 * Reply with an integer resultCode, a message and the Uname string.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 服务器返回的以"Uname"传参的json结果bean
 */
public class UnameResult {
	public int resultCode;
	public String resultMsg;
	public String Uname;

}
