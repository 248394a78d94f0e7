/*
 * Serializable role entry with name, id and creation time, all strings.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.io.Serializable;

public class StaffRoleInfo implements Serializable{
	public String name;
	public String roleId;
	public String createTime;
}
