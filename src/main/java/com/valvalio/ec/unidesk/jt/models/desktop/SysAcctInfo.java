/*
 * Describes one subsystem or third-party account that a staff member can bind, with its
 * credentials, session id and launch data as public fields. The short constructor covers built-in
 * subsystems; the long one adds clientUri, the bind service code, the download address and
 * iconName for third-party apps.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

import java.io.Serializable;

/**
 * 子系统账号配置, 按 staffId 存在本地 sys_acct 表中
 */
public class SysAcctInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 本地记录id */
	public int id;
	/** 所属工号 */
	public String staffId;
	/** 系统id: 1002 微代理, 1003 手机开店, 1004 OA; 第三方应用为 -1 */
	public int sysId;
	public String sysName;
	public String acctName;
	public String acctPwd;
	/** 登录后的会话id */
	public String sid;
	/** 第三方应用的启动uri */
	public String clientUri;
	public String bindAccountServiceCode;
	public int iconId;
	public String iconName;
	public String appDownloadAddress;
	public boolean isChoose;

	public SysAcctInfo() {
	}

	/**
	 * Leaves id at 0 and acctName, acctPwd and sid null until they are assigned.
	 */
	public SysAcctInfo(String sysName, int sysId, boolean isChoose, int iconId, String staffId) {
		this.sysName = sysName;
		this.sysId = sysId;
		this.isChoose = isChoose;
		this.iconId = iconId;
		this.staffId = staffId;
	}

	public SysAcctInfo(String clientUri, String sysName, int sysId, boolean isChoose, int iconId, String staffId,
			String bindAccountServiceCode, String appDownloadAddress, String iconName) {
		this(sysName, sysId, isChoose, iconId, staffId);
		this.clientUri = clientUri;
		this.bindAccountServiceCode = bindAccountServiceCode;
		this.appDownloadAddress = appDownloadAddress;
		this.iconName = iconName;
	}

}
