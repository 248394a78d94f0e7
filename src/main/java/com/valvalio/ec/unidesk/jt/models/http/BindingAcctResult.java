/*
 * Account binding reply holding staff, manager, area and login details; every field, the ids and
 * passWord included, is a plain public string.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class BindingAcctResult {

	public String ifContract;
	public String SID;
	public String areaID;
	public String areaName;
	public String managerTypeName;
	public String staffID;
	public String managerID;
	public String staffCode;
	public String staffName;
	public String managerTypeID;
	public String areaTypeId;
	public String sumAreaId;
	public String salesManagerType;
	public String passWord;
	public String latnId;

}
