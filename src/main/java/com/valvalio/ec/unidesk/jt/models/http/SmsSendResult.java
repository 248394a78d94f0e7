/*
 * A single list of strings with no result code or success flag beside it.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

/**
 * 会返回发送失败的号码
 */
public class SmsSendResult {
	public List<String> failAccNbrs;

}
