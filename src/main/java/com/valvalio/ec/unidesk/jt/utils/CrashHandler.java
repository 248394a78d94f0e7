/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps whatever handler
 * was installed before it. On a crash it builds a report from the device model, the OS release and
 * the stack trace. It logs the report and writes it to a timestamped file under files/crash, then
 * passes the exception on to the previous handler. init must be called before any file is written,
 * because the Context it stores decides where the file goes.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常处理: 把异常信息写入日志和 files/crash 目录下的文件, 再交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CrashHandler";

	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// Without this check, a second init call would save this object as mDefaultHandler, and
		// uncaughtException would then call itself until the stack overflows.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashInfo(ex);
		} catch (Throwable t) {
			android.util.Log.e(TAG, "save crash info failed", t);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Throwable ex) throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("model=" + Build.MODEL + ", release=" + Build.VERSION.RELEASE);
		ex.printStackTrace(pw);
		pw.flush();
		String info = sw.toString();
		Log.e(TAG, info);
		// If init never ran, the report is only logged.
		if (mContext == null) {
			return;
		}
		File dir = new File(mContext.getFilesDir(), "crash");
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		// The file name has one-second resolution, so two crashes in the same second write to the
		// same file.
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
		FileWriter writer = new FileWriter(new File(dir, "crash-" + time + ".log"));
		try {
			writer.write(info);
		} finally {
			writer.close();
		}
	}

}
