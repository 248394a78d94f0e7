/*
 * Serializable role record of string fields, so it can sit inside a serialized PersonalInfo.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

import java.io.Serializable;

public class RoleInfo implements Serializable {
	public String roleId;
	public String roleName;
	public String sysTpId;
	public String cityCode;
}
