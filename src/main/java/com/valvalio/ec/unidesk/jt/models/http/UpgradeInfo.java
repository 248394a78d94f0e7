/*
 * Upgrade details held entirely as strings, so forceUpdate and the version code need parsing
 * before any numeric or boolean use.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 更新信息
 */
public class UpgradeInfo {

	public String upgradeUrl;
	public String softVersion;
	public String softVersoinCode;
	public String packageName;
	public String contentDesc;
	public String forceUpdate;
	public String deviceCode;
	
}
