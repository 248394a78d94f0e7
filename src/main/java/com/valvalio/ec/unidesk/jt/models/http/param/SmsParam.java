/*
 * SMS request body; accNbrs keeps the caller's list object, so later changes to that list show up
 * here.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

import java.util.ArrayList;

/**
 * 短信发送参数
 */
public class SmsParam {

	public ArrayList<String> accNbrs;
	public String content;
	public String areaCode;

	public SmsParam(ArrayList<String> accNbrs, String content, String areaCode) {
		this.accNbrs = accNbrs;
		this.content = content;
		this.areaCode = areaCode;
	}

}
