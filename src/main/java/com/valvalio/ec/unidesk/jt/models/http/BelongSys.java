/*
 * Serializable pair of an integer system id and its name.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.io.Serializable;

public class BelongSys implements Serializable{
	public int belongSysId;
	public String sysName;
	
}
