/*
 * Wraps android.util.Log behind a runtime DEBUG switch and can also send exception stacks to the
 * server's error log. Debug and info output depend on DEBUG, while errors are always logged.
 * String.valueOf turns a null message into the text "null" before it reaches android.util.Log.
 */
package com.valvalio.ec.unidesk.jt.utils;

import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.net.ApiClient;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志工具类, 包装 android.util.Log
 */
public class Log {

	public static final String TAG = "UniDesk";

	/** 是否输出调试日志 */
	public static boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	/**
	 * 以默认TAG输出错误信息
	 * @param msg 错误信息
	 * @param isShow 是否输出
	 */
	public static void e(String msg, boolean isShow) {
		if (isShow) {
			android.util.Log.e(TAG, String.valueOf(msg));
		}
	}

	/**
	 * 输出异常并把异常堆栈提交到服务端错误日志
	 */
	public static void saveErrorLogToServer(Exception e) {
		if (e == null) {
			return;
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String stack = sw.toString();
		android.util.Log.e(TAG, stack);
		// The stack is uploaded only when the application instance exists, tagged with its staff
		// id and area code, and it is always logged first.
		CommonApplication app = CommonApplication.getInstance();
		if (app != null) {
			ApiClient.saveErrorLog(app.staffId, app.areaCode, stack);
		}
	}

}
