/*
 * Serializable counterpart of DesktopInstType with the same string fields, usable wherever a
 * Serializable value is required.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.io.Serializable;

public class ReInstType implements Serializable{

	public String insttypeId;

	public String insttypeName;

	public String insttypeDesc;

	public String serviceCode;

	public String serviceParam;

	public String clickUrl;

	public String countIntervalTime;
	
}
