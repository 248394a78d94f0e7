/*
 * Base for the app's screens. Each instance registers in a global activity list, which confirmExit
 * and logout walk to finish every open screen. Device data is stored on the shared application
 * object and is filled in only while missing. Subclasses get page jumps delegated to CommonUtil,
 * password rules that show a message and return false on failure, and a logout that wipes stored
 * preferences, cache, cookies and in-memory user data before opening the login page.
 */
package com.valvalio.ec.unidesk.jt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.DataCleanManager;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.ToolUtil;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 界面(ui)的基类
 * <p/>
 * onCreate 中依次: 取得 ctx/application, 登记到 Constants.activityList, 补全设备信息, 再调用 initView 和 initData
 */
public abstract class BaseActivity extends Activity {

	public static final String TAG = "BaseActivity";

	/**
	 * ctx and currentActivity both point to this instance once onCreate has started, and are null
	 * before that.
	 */
	public Context ctx;
	public CommonApplication application;
	public Activity currentActivity;
	/**
	 * handler and dialog are never assigned here, so subclasses set them; closeDialog does nothing
	 * while dialog is null.
	 */
	public Handler handler;
	public Dialog dialog;


	/**
	 * 初始化界面控件
	 */
	public abstract void initView();

	/**
	 * 初始化界面数据
	 */
	public abstract void initData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		application = (CommonApplication) getApplication();
		// Registration here and removal in onDestroy keep the list to live screens. A subclass
		// that overrides onDestroy must call super, or the finished activity stays listed.
		Constants.getInstance().activityList.add(this);
		currentActivity = this;
		// initScreenSize runs before initView so subclasses can size views from it. initDeviceInfo
		// runs before initData, whose requests in UniDeskActivity send imei, version and IP from
		// the application.
		initDeviceInfo();
		initScreenSize();
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		Constants.getInstance().activityList.remove(this);
		super.onDestroy();
	}

	/**
	 * 界面尺寸, 需要时由子类计算(在 initView 之前)
	 */
	protected void initScreenSize() {
	}

	/**
	 * 登录及登录日志上送的设备信息, 只在尚未取得时读取
	 */
	private void initDeviceInfo() {
		// Each value is read only while it is still empty on the shared application, so later
		// screens skip the work. A null device id leaves imei empty, and the next screen tries
		// again.
		if (StringUtils.isEmpty(application.imei)) {
			String deviceId = ToolUtil.getDeviceId();
			if (deviceId != null) {
				application.imei = deviceId;
			}
		}
		if (StringUtils.isEmpty(application.versionName)) {
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				application.versionName = info.versionName;
				application.versionCode = String.valueOf(info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "package info not found", e);
			}
		}
		if (StringUtils.isEmpty(application.ipAddr)) {
			application.ipAddr = getLocalIpAddress();
		}
	}

	/**
	 * 本机第一个非回环的 IPv4 地址, 没有时为 ""
	 */
	private String getLocalIpAddress() {
		try {
			// Interfaces and addresses are taken in the order the system lists them, so the first
			// non-loopback IPv4 address wins. IPv6 addresses are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a null enumeration passed to Collections.list, falls through
			// to the empty string.
			Log.e(TAG, "get ip address failed", e);
		}
		return "";
	}

	/**
	 * 状态栏高度: 取窗口可见区域的顶部, 界面尚未显示时取系统的 status_bar_height
	 */
	public int getStatusHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusHeight = frame.top;
		// Before the window is laid out the visible frame top is 0, so the system dimension is
		// used instead. If that resource is missing too, 0 is returned.
		if (statusHeight <= 0) {
			int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resId > 0) {
				statusHeight = activity.getResources().getDimensionPixelSize(resId);
			}
		}
		return statusHeight;
	}

	/*************************************************
	 * 页面跳转
	 *************************************************/
	public void jumpToPage(Class<?> cls) {
		jumpToPage(cls, null, false);
	}

	public void jumpToPage(Class<?> cls, Bundle bundle, boolean finishSelf) {
		jumpToPage(cls, bundle, false, 0, finishSelf);
	}

	public void jumpToPage(Class<?> cls, Bundle bundle, boolean forResult, int requestCode, boolean finishSelf) {
		CommonUtil.jumpToPage(this, cls, bundle, forResult, requestCode, finishSelf);
	}

	/*************************************************
	 * 弹出框
	 *************************************************/
	public void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 关闭请求时打开的进度框
	 */
	public void closeProgressDialog() {
		CommonUtil.closeCommonProgressDialog();
	}

	/**
	 * 确认后关闭所有界面, 退出程序
	 */
	public void confirmExit() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.exitTitle))
				.setMessage(getString(R.string.exitMessage))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						// The loop walks a copy because each finished screen removes itself from
						// the shared list in onDestroy.
						for (Activity act : new ArrayList<Activity>(Constants.getInstance().activityList)) {
							act.finish();
						}
						finish();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				}).show();
	}

	/*************************************************
	 * 密码规则
	 *************************************************/

	/**
	 * 密码须包含大写字母、小写字母、数字、特殊字符中的至少三种, 不满足时提示
	 */
	public boolean countOfPwdType(String pwd) {
		// Each class is a 0/1 flag, not a count. So "Aa1" scores 3 and passes, while "aaaa1111"
		// scores 2 and fails. Anything outside ASCII letters and digits, including spaces and
		// Chinese characters, counts as special.
		int upper = 0, lower = 0, digit = 0, other = 0;
		for (int i = 0; i < pwd.length(); i++) {
			char c = pwd.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				upper = 1;
			} else if (c >= 'a' && c <= 'z') {
				lower = 1;
			} else if (c >= '0' && c <= '9') {
				digit = 1;
			} else {
				other = 1;
			}
		}
		// An empty password scores 0 and always fails here.
		if (upper + lower + digit + other < 3) {
			CommonUtil.showMessage(ctx, "密码须包含大写字母、小写字母、数字、特殊字符中的至少三种");
			return false;
		}
		return true;
	}

	/**
	 * 密码不能含3位及以上连续的数字或字母(如123、cba), 含有时提示并返回 false
	 */
	public boolean isContinuousPwd(String pwd) {
		String lower = pwd.toLowerCase();
		// Windows of three start at every position, so a password shorter than three characters
		// always passes. Example: "x9Cba" lowercases to "x9cba", and at i=2 the letters c, b, a
		// step down by one, so it fails. "9:;" passes because ':' is of kind 0, even though the
		// codes are consecutive.
		for (int i = 0; i + 2 < lower.length(); i++) {
			char a = lower.charAt(i), b = lower.charAt(i + 1), c = lower.charAt(i + 2);
			int kind = charKind(a);
			if (kind != 0 && kind == charKind(b) && kind == charKind(c)
					&& ((b - a == 1 && c - b == 1) || (a - b == 1 && b - c == 1))) {
				CommonUtil.showMessage(ctx, "密码不能包含3位及以上连续的数字或字母");
				return false;
			}
		}
		return true;
	}

	/** 1 数字, 2 字母(已转小写), 0 其他 */
	private static int charKind(char c) {
		if (c >= '0' && c <= '9') {
			return 1;
		}
		if (c >= 'a' && c <= 'z') {
			return 2;
		}
		return 0;
	}

	/*************************************************
	 * 退出登录
	 *************************************************/

	/**
	 * 清除缓存目录
	 * 
	 * @param dir
	 *            目录
	 * @param numDays
	 *            当前系统时间，早于此时间修改的文件被删除
	 * @return 删除的文件数
	 */
	public int clearCacheFolder(File dir, long numDays) {
		// numDays is compared with lastModified, so it is a millisecond timestamp; logout passes
		// the current time. Deleted directories are counted as well. A directory still holding a
		// newer file fails to delete and is not counted. A null from listFiles lands in the catch
		// and returns the count so far.
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {
					// 先删除子目录中的文件, 空目录才能删除
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}
					if (child.lastModified() < numDays) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	/**
	 * 释放用户数据
	 */
	public void releaseUserData() {
		// Device fields (imei, versionName, versionCode, ipAddr) are left alone, so initDeviceInfo
		// skips them after the next login.
		application.staffId = null;
		application.userName = null;
		application.userAreas = null;
		application.Uname = null;
		application.areaCode = null;
		application.detailAreaCode = null;
		application.webCookies = null;
		application.unameTime = "";
		application.staffNumber = null;
		application.regionName = null;
		application.salesCode = null;
		application.orgId = null;
	}

	/**
	 * 登录信息丢失: 清除账户信息、缓存和Cookie, 关闭所有界面后回到登录页
	 */
	public void logout() {
		CommonUtil.showMessage(this, "登陆信息丢失，请重新登录");
		// Preferences are changed first and outside the try, so a failure in the cache or cookie
		// cleanup below cannot leave stored credentials behind.
		SystemPreference.setInt(ctx, "manual_login", 1);
		SystemPreference.remove(ctx, "commonRegionId");
		SystemPreference.remove(ctx, "commonAreacode");
		SystemPreference.remove(ctx, "checkPassword");
		SystemPreference.remove(ctx, "staffId");
		SystemPreference.remove(ctx, "password");
		SystemPreference.remove(ctx, "username");
		SystemPreference.remove(ctx, "phoneNumber");
		SystemPreference.remove(ctx, "loginMode");
		SystemPreference.remove(ctx, "staffNumber");
		SystemPreference.remove(ctx, "commonRegionName");
		SystemPreference.remove(ctx, "commonSalesCode");
		SystemPreference.remove(ctx, "commonOrgId");
		try {
			File file = getCacheDir();
			clearCacheFolder(file, System.currentTimeMillis());

			// 清除Cookie
			CookieSyncManager.createInstance(this);
			// CookieSyncManager.getInstance needs createInstance first. The final sync flushes the
			// cookie removals.
			CookieSyncManager.getInstance().stopSync();
			CookieManager.getInstance().removeAllCookie();
			CookieManager.getInstance().removeSessionCookie();
			CookieSyncManager.getInstance().sync();
			// 清除应用缓存
			DataCleanManager.cleanApplicationCache(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 将缓存的数据释放
		releaseUserData();

		// Every listed screen, this one included, is finished before the login page is opened.
		for (Activity act : new ArrayList<Activity>(Constants.getInstance().activityList)) {
			act.finish();
		}
		Constants.getInstance().activityNameList.clear();

		Bundle bundle = new Bundle();
		bundle.putString("from", "BaseActivity");
		// The "from" extra tells the login page that the jump came from this base class.
		jumpToPage(LoginActivity.class, bundle, true);
	}

	/*************************************************
	 * Handler
	 *************************************************/

	/**
	 * 各界面 Handler 的基类: 收到任何消息都先关闭进度框; what 为 0 时是请求出错, 错误信息在 data 的 errorMsg 中
	 */
	public class CommonHandler extends Handler {

		public CommonHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message closes the progress dialog first, so subclasses that call super get
			// this automatically. A missing errorMsg is logged as the text "null" because of the
			// string concatenation.
			super.handleMessage(msg);
			closeProgressDialog();
			switch (msg.what) {
			case 0:
				Log.e(TAG, "" + msg.getData().getString("errorMsg"));
				break;
			default:
				break;
			}
		}
	}
}
