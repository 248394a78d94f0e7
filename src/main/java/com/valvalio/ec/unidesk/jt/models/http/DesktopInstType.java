/*
 * Instance type fields, all strings; ReInstType holds the same fields but also implements
 * Serializable.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class DesktopInstType {

	public String insttypeId;

	public String insttypeName;

	public String insttypeDesc;

	public String serviceCode;

	public String serviceParam;

	public String clickUrl;

	public String countIntervalTime;
}
