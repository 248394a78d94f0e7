/*
 * Fields for adding one tile, set only through the constructor in declaration order. Compared with
 * FuncTmpInst, it carries display data such as clickUrl, bgColor and defShowUrl but no instId,
 * groupId or serviceParam. Several adjacent String parameters mean a swapped argument compiles
 * silently.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

/**
 * 添加磁贴参数
 */
public class StrInst {

	public String showSize;
	public String clickUrl;
	public String serviceCode;
	public String bgColor;
	public int funcId;
	public String instName;
	public String iosLocation;
	public int sortNum;
	public String defShowUrl;
	public String insttypeId;
	public String clientUri;
	public String bindAccountServiceCode;
	public String appDownloadAddress;

	public StrInst(String showSize, String clickUrl, String serviceCode, String bgColor, int funcId,
			String instName, String iosLocation, int sortNum, String defShowUrl, String insttypeId,
			String clientUri, String bindAccountServiceCode, String appDownloadAddress) {
		this.showSize = showSize;
		this.clickUrl = clickUrl;
		this.serviceCode = serviceCode;
		this.bgColor = bgColor;
		this.funcId = funcId;
		this.instName = instName;
		this.iosLocation = iosLocation;
		this.sortNum = sortNum;
		this.defShowUrl = defShowUrl;
		this.insttypeId = insttypeId;
		this.clientUri = clientUri;
		this.bindAccountServiceCode = bindAccountServiceCode;
		this.appDownloadAddress = appDownloadAddress;
	}

}
