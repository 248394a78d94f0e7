/*
 * Login reply carrying the token and the area, user and system ids, with separate username and
 * Uname fields.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 用户登录的结果数据
 */
public class Token {

	public String areaId;

	public String token;

	public String realName;
	
	public String resultCode;

	public String resultMsg;

	public String username;

	public String systemId;
	
	public String Uname;

}
