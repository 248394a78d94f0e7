/*
 * Serializable holder whose four public String fields are set directly; createTime stays text, not
 * a parsed date.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

import java.io.Serializable;

/**
 * 一封邮件
 */
public class MailData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title; //标题
	public String creater; //发件人
	public String body; //正文
	public String createTime; //发送时间

}
