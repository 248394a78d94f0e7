/*
 * One log entry for an action on a recommended tile. Every field, including funcId and insttypeId,
 * is a String and the constructor takes them in declaration order, so a swapped argument still
 * compiles.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 推荐磁贴的操作记录
 */
public class ArrPushLogParam {

	public String funcId;
	public String insttypeId;
	public String deviceType;
	public String staffId;
	public String areaCode;
	public String roleId;
	public String sysTpId;
	public String cityCode;
	/** 操作类型, "2" 删除 */
	public String operType;

	public ArrPushLogParam(String funcId, String insttypeId, String deviceType, String staffId, String areaCode,
			String roleId, String sysTpId, String cityCode, String operType) {
		this.funcId = funcId;
		this.insttypeId = insttypeId;
		this.deviceType = deviceType;
		this.staffId = staffId;
		this.areaCode = areaCode;
		this.roleId = roleId;
		this.sysTpId = sysTpId;
		this.cityCode = cityCode;
		this.operType = operType;
	}

}
