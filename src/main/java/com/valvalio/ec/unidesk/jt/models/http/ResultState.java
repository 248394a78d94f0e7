/*
 * Status block nested in GetAllPostsResult with error, code and info strings.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class ResultState {

	public String errorCode;

	public String errorMessage;

	public String sysThrowableCode;

	public String resultCode;

	public String opInfo;
}
