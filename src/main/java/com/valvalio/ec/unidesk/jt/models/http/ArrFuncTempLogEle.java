/*
 * Record of one viewed new template, with all seven fields as text and set only through the
 * constructor; funcId is a String here while DeskTopFuncTmp keeps it as an int, so callers
 * convert.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 已查看的新模板记录
 */
public class ArrFuncTempLogEle {

	public String areaCode;
	public String logType;
	public String staffId;
	public String roleId;
	public String sysTpId;
	public String deviceType;
	public String funcId;

	public ArrFuncTempLogEle(String areaCode, String logType, String staffId, String roleId, String sysTpId,
			String deviceType, String funcId) {
		this.areaCode = areaCode;
		this.logType = logType;
		this.staffId = staffId;
		this.roleId = roleId;
		this.sysTpId = sysTpId;
		this.deviceType = deviceType;
		this.funcId = funcId;
	}

}
