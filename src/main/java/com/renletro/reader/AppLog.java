/*
 * Logs under one fixed tag; log and info both use info level, and String.valueOf turns a null
 * message into "null".
 */
package com.renletro.reader;

import android.util.Log;

/**
 * 读卡流程日志
 */
public class AppLog {

	private static final String TAG = "renletro";

	public static void log(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
