/*
 * Holds the app's shared settings in one instance that is created on first use: relative server
 * paths, the SharedPreferences file name, result markers, device identifier strings and a shared
 * Activity list. It also holds static int codes for Handler messages and activity results, and
 * these need no instance. Callers reach the instance through getConst(), which creates it once and
 * then returns the same object. Most fields are public and not final, so a value assigned by one
 * caller is seen by every later caller of getConst().
 */
package com.valvalio.ec.unidesk.jt.discriminate;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动Pad 公共常量
 */
public class Const {

	/**
	 * Has no initializer, so it stays null until some caller assigns it; the paths below carry no
	 * scheme or host of their own.
	 */
	public String PORTAL_URL;

	/**
	 * Defaults to false and, as a non-final field of the shared instance, keeps whatever value was
	 * last assigned by any caller.
	 */
	public boolean isProvincialStaff = false;// 判断是省级员工还是地市员工

	// 移动Pad流程的Acitivty栈
	public List<Activity> arrayList = new ArrayList<Activity>();

	// 移动PadSharedPreferences文件名
	public String PREFS_NAME = "jtyyt";

	// 成功标识
	public final String RSUCCESS = "POR-0000";

	// 成功标识
	public final String RSUCCESS_0 = "0";
	// 系统参数 -1表示是新用户
	public final String KEYNEWCUST = "-1";

	// 安装包下载地址
	public final String APK_URL = "http://203.0.113.10:9082/jt_pad_web/apk/LTEMobile.apk";

	// 版本信息地址
	 public final String VERSION_URL =
	 "http://203.0.113.10:9082/jt_pad_web/apk/version_yxs.xml";
	
	// Portal接口
	public String PORTAL_DOMAIN_URL = "/login?phoneType=1&province=";
	/**
	 * trim() on these literals returns the same text, since none has leading or trailing blanks;
	 * each path is relative and starts with a slash.
	 */
	public String PORTAL_LOGIN_URL = "/staff/login/applogindo".trim();
	public String PORTAL_LOGINOUT_URL = "/staff/login/logout".trim();
	public String PORTAL_RESEND_URL = "/staff/login/reSend".trim();
	public String PORTAL_CUSTAUTHSMSSEND_URL = "/staff/login/custAuthSmsSend".trim();
	public String PORTAL_CUSTAUTHSMSVALID_URL = "/staff/login/custAuthSmsValid".trim();

	public String PORTAL_QUERYSECONDBUSINESSMENUAUTH_URL = "/secondBusi/querySecondBusinessMenuAuthJson".trim();
	public String PORTAL_SAVEAUTHRECORD_URL = "/secondBusi/saveAuthRecord".trim();
	public String PORTAL_CHANNEL_URL = "/staff/login/smsValid".trim();
	public String PORTAL_CERDTYPE_URL = "/app/cust/queryCertType".trim();
	public String PORTAL_SEARCHCUST_URL = "/app/cust/queryCustInfo".trim();
	public String PORTAL_CUSTCERTAUTH_URL = "/app/cust/custCertAuth".trim();
	public String PORTAL_CUSTAUTH_URL = "/app/cust/custInfoAuth".trim();
	public String PORTAL_PROD_URL = "/app/cust/prodInfoQuery".trim();
	public String PORTAL_SWITCHCHANNEL_URL = "/agent/staffMgr/setCurrentChannel".trim();
	public String PORTAL_DECODEUSERINFO_URL = "/app/cust/decodeUserInfo".trim();
	public String PORTAL_COUNTINFOLIST_URL = "/app/report/qryCountInfoList".trim();
	public String PORTAL_NOTICEINFOLIST_URL = "/app/main/notice".trim();
	public String PORTAL_AREA_URL = "/app/orderQuery/area".trim();
	public String PORTAL_AREACHILDEN_URL = "/app/orderQuery/commonRegionChilden".trim();
	public String WEBVIEW_URL = "/app/main/common".trim();
	/**
	 * Unlike the /app and /staff paths around it, this one sits under its own top-level segment
	 * and ends in .do.
	 */
	public String UPDATE_URL = "/ecs_appmanager/service/http/queryVersionUpdateInfo.do".trim();// 版本更新

	// 开户
	public String prodDetailQuery = "/app/prod/prodDetailQuery".trim();// 产品详情查询URL
	public String offerchange = "/app/order/prodoffer/offerchange/prepare".trim();// 主销产品变更
	public String attachoffer = "/app/order/attachoffer/prepare".trim();// 附销产品变更

	public String prodModify = "/app/prodModify/prepare".trim();// 普通改号
	public String toCheckUimUI = "/app/prodModify/toCheckUimUI".trim();// 数据卡改号
	public String createCust = "/app/cust/create".trim();// 创建客户核对界面
	public String createCustTitle = "/app/cust/realCreate".trim();// 创建客户
	public String createCustQuery = "/app/cust/custQueryAdd".trim();// 加装副卡(双卡双待)-创建客户
	public String updateCust = "/app/cust/update".trim();// 更新客户
	public String prodoffer = "/app/order/prodoffer/prepare".trim();// 异常单快速补换卡-产品选择
	public String inOrderYsl = "/app/order/inOrderYsl".trim();// 预受理-订单录入
	public String inOrderYslQuery = "/app/order/queryOrderYsl".trim();// 预受理提交-产品选择

	public String cartMain = "/app/report/cartMain".trim();// 产品销售情况统计
	public String statisticsCartMain = "/app/report/statisticsCartMain".trim();// 待提交订单列表
	/**
	 * These three paths omit trim(), but they hold no blanks either, so their values match what
	 * trim() would return.
	 */
	public String statisticsCompleteCartMain = "/app/report/statisticsCompleteCartMain";// 销售品集团前台申请数据
	public String freeInfoMain = "/app/report/freeInfoMain";// 待返档列表
	public String terminalSalesMain = "/app/report/terminalSalesMain";// 终端销售情况统计

	/**
	 * Holds a bare word rather than a path, unlike its neighbours, which all start with a slash.
	 */
	public String addMenu = "addMenu";

	public String staffPwd = "/app/staffMgr/staffPwd".trim();// 设置受理密码
	public String toBindQrCode = "/app/staffMgr/toBindQrCode".trim();// 二维码绑定界面

	public String toDoublescreen = "/app/push/enter".trim();// 手机双屏界面

	public String toAmalgamation = "/app/amalgamation/prepare".trim();// 两团合一

	public String toBroadband = "/app/order/broadband/prepare".trim();// 宽带开户

	public String queryMenu = "/staff/queryMenu".trim();// 获取菜单列表

	// 欠费购机:
	public String QSWEBVIEW_URL = "/agent/main/agent_common".trim();
	/**
	 * These agent paths share the /agent prefix with QSWEBVIEW_URL, and two of them end in
	 * /prepare like several /app paths.
	 */
	public String qsCustLocation = "/agent/cust/custQuery/prepare".trim();// 客户定位
	public String qsBuyPhone = "/agent/mktRes/phoneList".trim();// 终端购买
	public String qsBuyNumber = "/agent/order/prodoffer/prepare".trim();// 号码购买

	/*************************** 4.0云桌面接口 ***********************************/
	public String PORTAL_GETCLOUDPARAM_URL = "/common/getCloudParam".trim();// 获取终端参数数据
	public String PORTAL_CLOUDDECODECERT_URL = "/common/decodeCert".trim();// 证件信息解码
	public String PORTAL_SAVECLOUDLOG_URL = "/common/saveCloudLog".trim();// 保存日志

	// 是否是云桌面(false 不是)
	public final boolean isCanUseCloud = true;

	/*************************** 公共接口 *******************************************/
	public String AGREEPHOTO = "/order/sign/agreePhoto".trim();// 获取同意书

	public String PORTAL_APPUPDATEFLAG_URL = "/app/main/appUpdateFlag".trim();// 获取动态配置开关
	public String PORTAL_GETNOTICEURL = "/app/main/getNoticeUrl".trim();// 获取公告图片
	/**
	 * Sits at the root with no module segment, unlike the other paths in this group.
	 */
	public String PORTAL_GETDATAGUARDURL = "/getDataGuardUrl".trim();

	public String UPLOADPICTURESFILETOFTP_URL = "/app/mktRes/upLoadPicturesFileToFtp".trim();// 上传图片到FTP
	public String PORTAL_DOWNLOADNOTICEATTACHURL = "/app/main/downloadNoticeAttach".trim();// 下载通知
	/**
	 * 0x9999 is 39321 in decimal, so it differs from PARAM_f9999 (-9999) even though both carry
	 * the same label.
	 */
	public final static int PARAM_0x9999 = 0x9999;// 参数异常
	public final static int PARAM_f9999 = -9999;// 参数异常
	/**
	 * The load codes run from 0x9001 to 0x9004 (36865 to 36868), above every handler_ code, so no
	 * load code equals a handler code.
	 */
	public final static int SHOW_LOAD_0x9001 = 0x9001;// 显示加载窗口
	public final static int SHOW_LOAD_0x9002 = 0x9002;// 加载窗口操作完成
	public final static int SHOW_LOAD_0x9003 = 0x9003;// 加载窗口进度说明,点数变化
	public final static int SHOW_LOAD_Ox9004 = 0x9004;// 加载窗口进度说明,加减装载进度

	// 手机号码函数结果标识
	public static final int startActivityForResult_201 = 201;// 开户服务号码模糊查询
	/**
	 * Request codes 201 to 211 are consecutive and distinct, so a result can be told apart by its
	 * code in onActivityResult.
	 */
	public static final int startActivityForResult_202 = 202;// 开户服务号码模糊查询
	public static final int startActivityForResult_203 = 203;// 开户服务号码模糊查询
	public static final int startActivityForResult_204 = 204;// 开户服务号码模糊查询
	public static final int startActivityForResult_205 = 205;// 开户服务号码模糊查询
	public static final int startActivityForResult_206 = 206;// 开户服务号码模糊查询
	public static final int startActivityForResult_207 = 207;// 号码锁定查询
	public static final int startActivityForResult_208 = 208;// 号码锁定查询
	public static final int startActivityForResult_209 = 209;// 号码锁定查询
	public static final int startActivityForResult_210 = 210;// 号码锁定查询
	public static final int startActivityForResult_211 = 211;// 号码锁定查询
	/**
	 * 0x9005 to 0x9007 follow straight on from the load codes, so the 0x9000 block holds no
	 * repeated value.
	 */
	public final static int SQLITE_0x9005 = 0x9005;// 查询本地产品信息配置数据
	public final static int SQLITE_0x9006 = 0x9006;// 更新本地产品信息配置数据
	public final static int SQLITE_0x9007 = 0x9007;// 删除本地产品信息配置数据
	/**
	 * handler_ values are hexadecimal, so 0x0010 is 16, 0x0020 is 32 and 0x0040 is 64. The codes
	 * listed here fall in 1-9, 16-25, 32-41, 48-57 and 64, and no two of them are equal.
	 */
	public final static int handler_0x0011 = 0x0011;// 提示框消失
	public final static int handler_0x0010 = 0x0010;// 点数变化
	public final static int handler_0x0012 = 0x0012;// 初始化属性块
	public final static int handler_0x0013 = 0x0013;// 设置测试数据
	public final static int handler_0x0014 = 0x0014;// 新增个性化属性块
	public final static int handler_0x0015 = 0x0015;// 客户认证计时器
	/**
	 * The 0x0030 in the label is handler_0x0030 (48), a separate code from this one (22).
	 */
	public final static int handler_0x0016 = 0x0016;// 查询本地产品异常重试机制0x0030
	public final static int handler_0x0017 = 0x0017;// 加载层显示
	public final static int handler_0x0001 = 0x0001;// 数据加载完成
	public final static int handler_0x0018 = 0x0018;// 云桌面标识
	public final static int handler_0x0019 = 0x0019;
	public final static int handler_0x0002 = 0x0002;// QueryProductInfo数据加载完成
	public final static int handler_0x0020 = 0x0020;// QueryProductInfo查询为空
	public final static int handler_0x0003 = 0x0003;// 数据查询为空
	public final static int handler_0x0004 = 0x0004;// 设置绑定事件
	public final static int handler_0x0021 = 0x0021;// 订单补换卡查询
	public final static int handler_0x0005 = 0x0005;// 双屏
	public final static int handler_0x0006 = 0x0006;// 渠道异常
	public final static int handler_0x0007 = 0x0007;// 查询附销产品下拉框修改服务号码查询
	public final static int handler_0x0008 = 0x0008;// 查询附销产品下拉框修改补换卡查询
	public final static int handler_0x0009 = 0x0009;// 查询附销产品下拉框--补换卡号码根据身份证查询
	public final static int handler_0x0022 = 0x0022;// QueryProdOffer-退出登录
	public final static int handler_0x0023 = 0x0023;// QueryProdOffer-朋友圈分享
	public final static int handler_0x0024 = 0x0024;// QueryProdOffer-一级下拉菜单
	public final static int handler_0x0025 = 0x0025;// QueryProdOffer-选号信息
	public final static int handler_0x0026 = 0x0026;// QueryProdOffer-查询为空
	public final static int handler_0x0027 = 0x0027;// QueryProdOffer-分页查询异常
	public final static int handler_0x0028 = 0x0028;// QueryProdOffer-预加载终端信息异常
	public final static int handler_0x0029 = 0x0029;// QueryProdOffer-不包含有效销售品
	public final static int handler_0x0030 = 0x0030;// 本地产品配置查询
	public final static int handler_0x0031 = 0x0031;// 查询编码配置文件
	public final static int handler_0x0032 = 0x0032;// 积分营销登录
	public final static int handler_0x0033 = 0x0033;// 客户号码加密解密处理
	public final static int handler_0x0034 = 0x0034;// 冲正
	public final static int handler_0x0035 = 0x0035;// 冲正失败
	public final static int handler_0x0036 = 0x0036;// 冲正成功
	public final static int handler_0x0037 = 0x0037;// 双路会话机制
	public final static int handler_0x0038 = 0x0038;// 双路会话会话过期
	public final static int handler_0x0039 = 0x0039;// 判断当前用户密码是否可用
	public final static int handler_0x0040 = 0x0040;// 会话过期
	/*** 不同启动器的标识码 **/
	public String bootHD = "HDCS601B";// 华大Pad
	/**
	 * These identifier strings are instance fields and not final, so they can be reassigned on the
	 * shared instance like the paths above.
	 */
	public String bootKE = "KT8000";// 科安
	public String bootYA = "YADR";// 元安
	public String bootHSDZ = "CVR";// hsdz
	public String bootWHXBY = "SNBC";// whxby
	public String bootBJZD = "Dual";// 北京中达
	public String bootJLDZ = "iDR230";// 吉林华典鼎泽
	public String bootST = "CENTERM";// 神思
	public String bootPT = "PT";// 天地融
	public String bootSES = "SS";// 三星
	public String bootINVS = "INVS300";// 恒润通

	// 北京中创
	public String bootX = "X-";
	public String bootSR = "SR";

	/**
	 * Public and static, so it can be read or replaced directly; getConst only builds a new
	 * instance while this is null.
	 */
	public static Const con = null;

	public static Const getConst() {
		if (con == null) {
			// Runs on the first call only; every later call returns this same object unless con is
			// set back to null.
			con = new Const();
		}
		return con;

	}

}
