/*
 * Function template with an integer funcId plus string display, click, download, account-binding
 * and parameter-format settings.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 功能模板
 */
public class FuncTmp {

	public int funcId;
	public String funcName;
	public String clientUri;
	public String defShowUrl;
	public String bgColor;
	public String showSize;
	public String clickUrl;
	public String appDownloadAddressAndroid;
	public String bindAccountServiceCode;
	public String paramFormat;
}
