/*
 * Carries both the sucess flag and a string resultCode with its message.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 最简单的结果json包装
 */
public class SimpleResult {
	public boolean sucess;
	public String resultMsg;
	public String resultCode;
}
