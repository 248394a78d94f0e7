/*
 * Serializable staff record with area, contact and role data; roleList is an ArrayList of
 * Serializable StaffRoleInfo, so the record serializes whole.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.io.Serializable;
import java.util.ArrayList;

public class StaffAreaInfo implements Serializable {
	public String areaId;
	public String createTime;
	public String name;
	public String phoneNum;
	public String userName;
	public ArrayList<StaffRoleInfo> roleList;
}
