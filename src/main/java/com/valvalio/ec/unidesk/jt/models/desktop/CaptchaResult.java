/*
 * Plain public-field bean whose resultCode is an int, while several sibling result beans hold
 * their codes as strings.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

/**
 * 验证码下发结果
 */
public class CaptchaResult {

	public int resultCode;

	public String resultMsg;

	public String areaCode;

	public String orgId;

	public String regionName;

	public String salesCode;

	public String staffId;

	public String staffNumber;

	public String uname;

	public String userName;

	public String phoneNum;
}
