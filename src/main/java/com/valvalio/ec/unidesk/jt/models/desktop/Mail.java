/*
 * Mail summary bean where count is kept as a string and data holds MailData entries.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

import java.util.List;

public class Mail {
	
	public String url; //地址
	public String count;  //未读消息
	public List<MailData> data;

}
