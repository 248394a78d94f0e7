/*
 * Serializable user profile with area details and a RoleInfo list; RoleInfo also implements
 * Serializable, as each element must for the profile to serialize.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

import java.io.Serializable;
import java.util.List;

public class PersonalInfo implements Serializable{

	public String userName;
	public String areaCode;
	public String areaName;
	public String regionName;
	public String realName;
	public List<RoleInfo> roleInfos;
}
