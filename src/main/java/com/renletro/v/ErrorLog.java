/*
 * Writes an error message with its throwable to the Android log.
 */
package com.renletro.v;

import android.util.Log;

public class ErrorLog {

	private static final String TAG = "renletro";

	public static void log(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
