/*
 * Holds the app's shared configuration. Static maps and a key are shared process-wide, and a
 * lazily created singleton carries service addresses, timeouts and the list of open screens. Other
 * classes write these values and read them back; this class only declares them and builds the
 * singleton.
 */
package com.valvalio.ec.unidesk.jt.datastore;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局常量与运行时配置
 * <p/>
 * 服务地址和超时由 CommonApplication 启动时从配置(R.string)写入
 */
public class Constants {

	/**
	 * Created on first getInstance call and never cleared here.
	 */
	private static Constants instance;

	/** 地市编码 -> 第三方应用使用的地市编码(区号), 由 DBManager 加载地区表时填写 */
	public static Map<String, String> areaCodeMap = new HashMap<String, String>();

	/** 地市编码 -> 地市名称, 由 DBManager 加载地区表时填写 */
	public static Map<String, String> areaCodeNameMap = new HashMap<String, String>();

	/** 第三方应用启动参数的DES密钥 */
	public static String desKey = "vaLdesk8";

	/** 本地提供的脚本: 文件名 -> assets下路径 */
	public static Map<String, String> jsMap = new HashMap<String, String>();

	/** 版本类型(official 正式 / beta 测试)的配置项名 */
	public final String VERSION_TYPE = "version_type";

	/**
	 * Address fields start as null and stay null until assigned elsewhere, so readers must expect
	 * null before setup.
	 */
	public String portalYiUrl;
	public String sendLoginVeriCodeUrl;
	public String sendLoginVeriCodeByStaffUrl;
	public String loginByVerCodeUrl;
	public String loginByStaffIdUrl;
	public String getUnameUrl;
	public String getResetPwdVeriUrl;
	public String resetPwdUrl;
	public String baseIconUrl;
	public String updatePwdUrl;
	public String helpUrl;
	public String decodeUserInfo;
	public String checkIgnoreSmsValid;
	public String versionExplain;
	/** 桌面网关地址 */
	public String desktopUrl;
	/** 新版本安装包地址 */
	public String desktopApkUrl;
	/** 安装包编码: 2001 正式, 2002 测试 */
	public String packageCd;

	/** 连接超时(毫秒) */
	public int connTimeout = 15000;
	/** 读取超时(毫秒) */
	public int soTimeout = 30000;

	/** 打开的界面 */
	public List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Starts empty; this class neither fills it nor keeps it in step with activityList.
	 */
	public List<String> activityNameList = new ArrayList<String>();

	private Constants() {
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized Constants getInstance() {
		if (instance == null) {
			instance = new Constants();
		}
		return instance;
	}

}
