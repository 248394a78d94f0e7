/*
 * Password reset reply with error code, account name and error description strings.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class ResetPwd1Result {

	public String ErrCode;

	public String AccountName;

	public String ErrDes;
}
