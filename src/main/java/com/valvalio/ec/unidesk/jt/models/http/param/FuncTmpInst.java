/*
 * Describes one tile instance to create when a recommended template is adopted, listed under an
 * ArrGroupParam. All thirteen fields are set by the single constructor in declaration order, so
 * adding a field means changing the constructor and every call site. Neighbouring parameters often
 * share a type, so a misordered call still compiles.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

/**
 * 采纳推荐磁贴时的实例参数
 */
public class FuncTmpInst {

	public String showSize;
	public long groupId;
	public String iosLocation;
	public String insttypeId;
	public String instName;
	public long instId;
	public String serviceCode;
	public int funcId;
	public String serviceParam;
	public int sortNum;
	public String clientUri;
	public String bindAccountServiceCode;
	public String appDownloadAddress;

	public FuncTmpInst(String showSize, long groupId, String iosLocation, String insttypeId, String instName,
			long instId, String serviceCode, int funcId, String serviceParam, int sortNum, String clientUri,
			String bindAccountServiceCode, String appDownloadAddress) {
		this.showSize = showSize;
		this.groupId = groupId;
		this.iosLocation = iosLocation;
		this.insttypeId = insttypeId;
		this.instName = instName;
		this.instId = instId;
		this.serviceCode = serviceCode;
		this.funcId = funcId;
		this.serviceParam = serviceParam;
		this.sortNum = sortNum;
		this.clientUri = clientUri;
		this.bindAccountServiceCode = bindAccountServiceCode;
		this.appDownloadAddress = appDownloadAddress;
	}

}
