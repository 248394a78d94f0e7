/*
 * Serializable area entry with id, creation time and name, all strings.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.io.Serializable;

public class UserAreaInfo implements Serializable{

	public String areaId;
	public String createTime;
	public String name;
}
