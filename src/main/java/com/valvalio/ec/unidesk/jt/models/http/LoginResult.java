/*
 * Login reply with a code, a message, a user name and a staff id as strings.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 用户登录的结果数据
 */
public class LoginResult {

	public String resultCode;

	public String resultMsg;

	public String userName;
	
	public String staffId;

}
