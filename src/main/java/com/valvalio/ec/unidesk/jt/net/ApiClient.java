/*
 * Exposes every server call as a static method that only constructs a request object from the
 * logic package and then drops it, so sending and replying must be driven from that object's
 * constructor. The caller's Handler and wwhat pass straight through, and wwhat is the only thing
 * that separates replies when one Handler serves several calls. Nothing is cached or shared here,
 * so calls may come in any order, except where one call needs a value another returned, such as a
 * verification code or a sid. Images go to the shared ImageLoader, and stop() cancels what
 * HttpRunner still runs.
 */
package com.valvalio.ec.unidesk.jt.net;

import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.http.param.SmsParam;
import com.valvalio.ec.unidesk.jt.net.logic.AddCategoryRequest;
import com.valvalio.ec.unidesk.jt.net.logic.AddFuncTempLogRequest;
import com.valvalio.ec.unidesk.jt.net.logic.AddGroupInstRequest;
import com.valvalio.ec.unidesk.jt.net.logic.AddOneDeleteCateRequest;
import com.valvalio.ec.unidesk.jt.net.logic.AddPushLogRequest;
import com.valvalio.ec.unidesk.jt.net.logic.ApplyPushRequest;
import com.valvalio.ec.unidesk.jt.net.logic.BindWeAgentRequest;
import com.valvalio.ec.unidesk.jt.net.logic.BindingAcctRequest;
import com.valvalio.ec.unidesk.jt.net.logic.BindingOARequest;
import com.valvalio.ec.unidesk.jt.net.logic.EmVerifyNumPwdRequest;
import com.valvalio.ec.unidesk.jt.net.logic.ErrorLogRequest;
import com.valvalio.ec.unidesk.jt.net.logic.FeedbackRequest;
import com.valvalio.ec.unidesk.jt.net.logic.GetMailListRequest;
import com.valvalio.ec.unidesk.jt.net.logic.GetMailNumRequest;
import com.valvalio.ec.unidesk.jt.net.logic.GetResetPwdVeriRequest;
import com.valvalio.ec.unidesk.jt.net.logic.GetTemplateListByTempIdRequest;
import com.valvalio.ec.unidesk.jt.net.logic.GetTemplateTypeRequest;
import com.valvalio.ec.unidesk.jt.net.logic.GetUnameRequest;
import com.valvalio.ec.unidesk.jt.net.logic.LoginByVerCodeRequest;
import com.valvalio.ec.unidesk.jt.net.logic.LoginIgnoreSmsValidRequest;
import com.valvalio.ec.unidesk.jt.net.logic.ModifyPwdRequest;
import com.valvalio.ec.unidesk.jt.net.logic.QueryAllPostsRequest;
import com.valvalio.ec.unidesk.jt.net.logic.QueryDeleteCateRequest;
import com.valvalio.ec.unidesk.jt.net.logic.QueryMsgNumRequest;
import com.valvalio.ec.unidesk.jt.net.logic.QueryNtNumRequest;
import com.valvalio.ec.unidesk.jt.net.logic.QueryPushInfoRequest;
import com.valvalio.ec.unidesk.jt.net.logic.QueryTaskListRequest;
import com.valvalio.ec.unidesk.jt.net.logic.QueryWeAgentTaskNumRequest;
import com.valvalio.ec.unidesk.jt.net.logic.ResetPwdRequest;
import com.valvalio.ec.unidesk.jt.net.logic.SearchFuncTempRequest;
import com.valvalio.ec.unidesk.jt.net.logic.SendLoginVeriCodeByStaffRequest;
import com.valvalio.ec.unidesk.jt.net.logic.SendLoginVeriCodeRequest;
import com.valvalio.ec.unidesk.jt.net.logic.SendSMSRequest;
import com.valvalio.ec.unidesk.jt.net.logic.SimpleGetNumRequest;
import com.valvalio.ec.unidesk.jt.net.logic.UpdateOrDelCFGRequest;
import com.valvalio.ec.unidesk.jt.net.logic.UpgradeRequest;
import com.valvalio.ec.unidesk.jt.net.logic.UserLoginLogRequest;
import com.valvalio.ec.unidesk.jt.net.logic.VisitTemplateLogRequest;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;

import java.util.List;

/**
 * 客户端所有网络请求的入口
 * <p/>
 * 每个方法发出一个请求, 应答以 Message(what 为调用方传入的值)发回调用方的 Handler
 */
public class ApiClient {

	/*************************************************
	 * 登录
	 *************************************************/

	/**
	 * 按手机号发送登录验证码
	 */
	public static void sendLoginVeriCode(Handler handler, int wwhat, String phone, String areaCode) {
		// Only phone and areaCode are sent here; the staff-based variant below adds a password and
		// the device imei.
		new SendLoginVeriCodeRequest(handler, wwhat, phone, areaCode);
	}

	/**
	 * 按工号和密码发送登录验证码(或直接校验工号)
	 */
	public static void sendLoginVeriCodeByStaff(Handler handler, int wwhat, String staffId, String staffPwd,
			String areaCode, String imei) {
		// staffPwd and imei are forwarded exactly as given, and nothing in this class encrypts or
		// checks them.
		new SendLoginVeriCodeByStaffRequest(handler, wwhat, staffId, staffPwd, areaCode, imei);
	}

	/**
	 * 验证码登录
	 */
	public static void loginByVerCode(Handler handler, int wwhat, String staffId, String areaCode,
			String validatecode, String imei) {
		new LoginByVerCodeRequest(handler, wwhat, staffId, areaCode, validatecode, imei);
	}

	/**
	 * 查询工号登录是否需要短信验证
	 */
	public static void loginIgnoreSmsValid(Handler handler, int wwhat, String staffId, String areaCode,
			String imei, String isLoginValid) {
		new LoginIgnoreSmsValidRequest(handler, wwhat, staffId, areaCode, imei, isLoginValid);
	}

	/**
	 * Same request with staffPwd appended; the shorter overload uses the constructor without it,
	 * so both remain valid entry points.
	 */
	public static void loginIgnoreSmsValid(Handler handler, int wwhat, String staffId, String areaCode,
			String imei, String isLoginValid, String staffPwd) {
		new LoginIgnoreSmsValidRequest(handler, wwhat, staffId, areaCode, imei, isLoginValid, staffPwd);
	}

	/**
	 * 获取鉴权信息Uname
	 */
	public static void getUname(Handler handler, int wwhat, String personCode, String personName,
			String areaCode, String actionCode) {
		// The tile-count calls below take a uname argument, and this is the method here named for
		// getting one.
		new GetUnameRequest(handler, wwhat, personCode, personName, areaCode, actionCode);
	}

	/**
	 * 获取重置密码的验证码
	 */
	public static void getResetPwdVeri(Handler handler, int wwhat, String staffId, String areaCode) {
		// Comes before resetPwd, whose validatecode argument is the code this request asks for.
		new GetResetPwdVeriRequest(handler, wwhat, staffId, areaCode);
	}

	/**
	 * 重置密码(staffPwd 已3DES加密)
	 */
	public static void resetPwd(Handler handler, int wwhat, String staffId, String areaCode, String validatecode,
			String staffPwd) {
		// Passes the password through untouched, so any encryption has to happen before the call.
		new ResetPwdRequest(handler, wwhat, staffId, areaCode, validatecode, staffPwd);
	}

	/**
	 * 修改密码(新旧密码已3DES加密)
	 */
	public static void modifyPwd(Handler handler, int wwhat, String staffId, String staffPwd, String orgPwd) {
		// staffPwd comes before orgPwd; both are Strings, so swapped arguments compile and go out
		// reversed.
		new ModifyPwdRequest(handler, wwhat, staffId, staffPwd, orgPwd);
	}

	/*************************************************
	 * 桌面配置
	 *************************************************/

	/**
	 * 查询桌面全部配置
	 */
	public static void getAllPosts(Handler handler, int wwhat, String userId, String areaCode, String deviceType,
			String actionCode) {
		// Uses the QueryAllPostsRequest constructor without a category id; getPostsByCateId below
		// uses the one that takes it.
		new QueryAllPostsRequest(handler, wwhat, userId, areaCode, deviceType, actionCode);
	}

	/**
	 * 查询桌面配置, 应答带上分类id(Bundle 中 cateId)
	 */
	public static void getPostsByCateId(Handler handler, int wwhat, String userId, String areaCode,
			String deviceType, long cateId, String actionCode) {
		// With the id carried back in the reply, several category refreshes can share one wwhat
		// and still be told apart.
		new QueryAllPostsRequest(handler, wwhat, userId, areaCode, deviceType, cateId, actionCode);
	}

	/**
	 * Takes staffId, areaCode, deviceType, actionCode, the argument order that most desktop calls
	 * here follow.
	 */
	public static void queryPushInfo(Handler handler, int wwhat, String staffId, String areaCode,
			String deviceType, String actionCode) {
		new QueryPushInfoRequest(handler, wwhat, staffId, areaCode, deviceType, actionCode);
	}

	public static void applyPush(Handler handler, int wwhat, String staffId, String areaCode, String deviceType,
			String arrGroup, String actionCode) {
		// arrGroup is already serialized text when it arrives, because this class builds no
		// request bodies itself.
		new ApplyPushRequest(handler, wwhat, staffId, areaCode, deviceType, arrGroup, actionCode);
	}

	/**
	 * Unlike queryPushInfo, this takes deviceType before staffId; all are Strings, so a wrong
	 * order still compiles.
	 */
	public static void addPushLog(Handler handler, int wwhat, String deviceType, String staffId, String areaCode,
			String arrPushLog, String actionCode) {
		new AddPushLogRequest(handler, wwhat, deviceType, staffId, areaCode, arrPushLog, actionCode);
	}

	/**
	 * Takes deviceType before areaCode, the reverse of searchFuncTemp and addFuncTempLog.
	 */
	public static void getTemplateType(Handler handler, int wwhat, String staffId, String deviceType,
			String areaCode, String actionCode) {
		new GetTemplateTypeRequest(handler, wwhat, staffId, deviceType, areaCode, actionCode);
	}

	/**
	 * funcIds is the only list-typed argument among the template calls, and it goes to the request
	 * as the same List object.
	 */
	public static void getTemplateListByTempId(Handler handler, int wwhat, String staffId, String deviceType,
			String areaCode, String tempTypeId, List<Integer> funcIds, String actionCode) {
		new GetTemplateListByTempIdRequest(handler, wwhat, staffId, deviceType, areaCode, tempTypeId, funcIds,
				actionCode);
	}

	public static void searchFuncTemp(Handler handler, int wwhat, String staffId, String areaCode,
			String deviceType, String keyWord, String actionCode) {
		new SearchFuncTempRequest(handler, wwhat, staffId, areaCode, deviceType, keyWord, actionCode);
	}

	/**
	 * arrFuncTempLog arrives as serialized text, like the other arr… parameters.
	 */
	public static void addFuncTempLog(Handler handler, int wwhat, String staffId, String areaCode,
			String deviceType, String arrFuncTempLog, String actionCode) {
		new AddFuncTempLogRequest(handler, wwhat, staffId, areaCode, deviceType, arrFuncTempLog, actionCode);
	}

	/**
	 * Three serialized parts go out in one request, in the argument order category, instance,
	 * group; deviceType comes before areaCode here.
	 */
	public static void addGroupInst(Handler handler, int wwhat, String staffId, String deviceType, String areaCode,
			String strCategory, String strInst, String strGroup, String actionCode) {
		new AddGroupInstRequest(handler, wwhat, staffId, deviceType, areaCode, strCategory, strInst, strGroup,
				actionCode);
	}

	/**
	 * Takes areaCode before deviceType, whereas addGroupInst takes deviceType first.
	 */
	public static void addCategory(Handler handler, int wwhat, String staffId, String areaCode, String deviceType,
			String strCategory, String actionCode) {
		new AddCategoryRequest(handler, wwhat, staffId, areaCode, deviceType, strCategory, actionCode);
	}

	public static void queryDeleteCate(Handler handler, int wwhat, String staffId, String areaCode,
			String deviceType, String actionCode) {
		new QueryDeleteCateRequest(handler, wwhat, staffId, areaCode, deviceType, actionCode);
	}

	public static void addOneDeleteCate(Handler handler, int wwhat, String staffId, String areaCode,
			String deviceType, String actionCode, long categoryId) {
		// categoryId follows actionCode here, so the usual actionCode-last pattern does not hold.
		new AddOneDeleteCateRequest(handler, wwhat, staffId, areaCode, deviceType, actionCode, categoryId);
	}

	/**
	 * 删除与更新桌面配置, 六项均为JSON数组文本或null
	 */
	public static void updateOrDelCFG(Handler handler, int wwhat, String staffId, String areaCode,
			String deviceType, String arrCategoryForDelete, String arrCategoryForUpdate, String arrGroupForDelete,
			String arrGroupForUpdate, String arrInstForDelete, String arrInstForUpdate, String actionCode) {
		// The lists run delete then update for categories, groups and instances, and reach the
		// request in that same order.
		new UpdateOrDelCFGRequest(handler, wwhat, staffId, areaCode, deviceType, arrCategoryForDelete,
				arrCategoryForUpdate, arrGroupForDelete, arrGroupForUpdate, arrInstForDelete, arrInstForUpdate,
				actionCode);
	}

	/*************************************************
	 * 磁贴数值
	 *************************************************/

	/**
	 * 磁贴数值, 业务编码为磁贴的 serviceCode
	 */
	public static void simpleGetNum(Handler handler, int wwhat, String uname, String serviceParam, long instId,
			String serviceCode) {
		// The last argument is a serviceCode, not an actionCode, and instId is passed along with
		// the request.
		new SimpleGetNumRequest(handler, wwhat, uname, serviceParam, instId, serviceCode);
	}

	public static void queryTodoThingNum(Handler handler, int wwhat, String uname, String status, String taskType,
			String rows, long instId, String actionCode) {
		// Same constructor as queryTaskList; the last String, actionCode here or serviceCode
		// there, reaches the request in the same slot.
		new QueryTaskListRequest(handler, wwhat, uname, status, taskType, rows, instId, actionCode);
	}

	/**
	 * 待办列表, 业务编码为磁贴的 serviceCode
	 */
	public static void queryTaskList(Handler handler, int wwhat, String uname, String status, String taskType,
			String rows, long instId, String serviceCode) {
		new QueryTaskListRequest(handler, wwhat, uname, status, taskType, rows, instId, serviceCode);
	}

	public static void queryMsgNum(Handler handler, int wwhat, String uname, long instId, String actionCode) {
		// Takes a uname like the other count calls, but no status or paging arguments.
		new QueryMsgNumRequest(handler, wwhat, uname, instId, actionCode);
	}

	public static void queryNtNum(Handler handler, int wwhat, String staffId, long instId, String areaCode,
			String actionCode) {
		// Reorders arguments on the way: this method takes staffId, instId, areaCode, but the
		// request receives staffId, areaCode, instId.
		new QueryNtNumRequest(handler, wwhat, staffId, areaCode, instId, actionCode);
	}

	public static void queryWeAgentTaskNum(Handler handler, int wwhat, String userId, long instId,
			String actionCode) {
		// Keyed by userId rather than by uname or staffId.
		new QueryWeAgentTaskNumRequest(handler, wwhat, userId, instId, actionCode);
	}

	public static void getMailNumRequest(Handler handler, int wwhat, String sid, long instId, String actionCode) {
		// sid is a session id, the kind SysAcctInfo keeps after a subsystem login, not a staff id.
		new GetMailNumRequest(handler, wwhat, sid, instId, actionCode);
	}

	public static void getMailListRequest(Handler handler, int wwhat, String sid, String pageSize,
			String actionCode) {
		// pageSize travels as a String, so the caller formats the number.
		new GetMailListRequest(handler, wwhat, sid, pageSize, actionCode);
	}

	/*************************************************
	 * 子系统账号
	 *************************************************/

	public static void bindingWeAgent(Handler handler, int wwhat, String userName, String password,
			String actionCode) {
		// userName and password are forwarded as given, with no encryption here.
		new BindWeAgentRequest(handler, wwhat, userName, password, actionCode);
	}

	public static void emVerifyNumPwd(Handler handler, int wwhat, String account, String password, String cityCode,
			String actionCode) {
		// cityCode is the extra argument that sets this verification apart from the other binding
		// calls.
		new EmVerifyNumPwdRequest(handler, wwhat, account, password, cityCode, actionCode);
	}

	public static void bindingOA(Handler handler, int wwhat, String userName, String password, String actionCode) {
		new BindingOARequest(handler, wwhat, userName, password, actionCode);
	}

	/**
	 * 绑定第三方应用账号, 业务编码为应用的 bindAccountServiceCode
	 */
	public static void bindingAcct(Handler handler, int wwhat, String staffId, String sid, String acctName,
			String acctPwd, String areaCode, String type, String deviceId, String serviceCode) {
		// Carries both staffId and sid, and type and deviceId are forwarded as given.
		new BindingAcctRequest(handler, wwhat, staffId, sid, acctName, acctPwd, areaCode, type, deviceId,
				serviceCode);
	}

	/*************************************************
	 * 设置与日志
	 *************************************************/

	public static void feedback(Handler handler, int wwhat, String title, String content, String staffId,
			String phone, String email, String appVersion, String remark, String actionCode) {
		// appVersion and remark come from the caller; nothing here reads the installed version.
		new FeedbackRequest(handler, wwhat, title, content, staffId, phone, email, appVersion, remark, actionCode);
	}

	public static void upgrade(Handler handler, int wwhat, String deviceCode, String packageCd, String versionCode,
			String deviceType, String userId, String osVersion, String actionCode) {
		// Every value comes from the caller, osVersion included; saveErrorLog below is the only
		// method here that reads Build itself.
		new UpgradeRequest(handler, wwhat, deviceCode, packageCd, versionCode, deviceType, userId, osVersion,
				actionCode);
	}

	public static void sendSMS(Handler handler, int wwhat, SmsParam param, String actionCode) {
		// Takes a SmsParam object rather than serialized text.
		new SendSMSRequest(handler, wwhat, param, actionCode);
	}

	public static void userLoginLog(Handler handler, int wwhat, String staffId, String areaCode, String deviceType,
			String osVersion, String versionCode, String versionName, String deviceModel, String actionCode,
			String imei, String ipAddr) {
		// actionCode sits before imei and ipAddr here, not last.
		new UserLoginLogRequest(handler, wwhat, staffId, areaCode, deviceType, osVersion, versionCode, versionName,
				deviceModel, actionCode, imei, ipAddr);
	}

	public static void visitTemplateLogRequest(Handler handler, int wwhat, String staffId, String areaCode,
			String instId, String funcId, String title, String serviceCode, String serviceParam, String insttypeId,
			String deviceType, String osVersion, String versionCode, String versionName, String deviceModel,
			String actionCode) {
		// instId and funcId arrive as Strings here, although other calls take instId as a long and
		// the models hold funcId as an int.
		new VisitTemplateLogRequest(handler, wwhat, staffId, areaCode, instId, funcId, title, serviceCode,
				serviceParam, insttypeId, deviceType, osVersion, versionCode, versionName, deviceModel, actionCode);
	}

	/**
	 * 提交客户端错误日志(Log.saveErrorLogToServer)
	 */
	public static void saveErrorLog(String staffId, String areaCode, String errorMsg) {
		// Uses the application instance, so the action code resource can be read without any
		// Activity.
		CommonApplication app = CommonApplication.getInstance();
		// A null handler and a wwhat of 0 mean no caller receives the reply; the device type
		// "android", the OS release and the model are filled in here.
		new ErrorLogRequest(null, 0, staffId, areaCode, errorMsg, "android", Build.VERSION.RELEASE, Build.MODEL,
				app.getString(R.string.UNIDESK_ACTION_ERROR_LOG));
	}

	/*************************************************
	 * 其他
	 *************************************************/

	public static void loadImage(String url, ImageView imageView) {
		// Both overloads delegate to the single shared ImageLoader instance.
		ImageLoader.getInstance().loadImage(url, imageView);
	}

	public static void loadImage(String url, ImageView imageView, ImageLoader.ImageLoaderCallback callback) {
		ImageLoader.getInstance().loadImage(url, imageView, callback);
	}

	/**
	 * 中止所有未完成的请求, 它们的应答不再发给调用方
	 */
	public static void stop() {
		// Affects requests from every screen, since stopAll takes no handler or code.
		HttpRunner.stopAll();
	}

}
