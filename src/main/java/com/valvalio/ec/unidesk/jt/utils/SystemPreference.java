/*
 * Typed get and set helpers over one private SharedPreferences file. Every setter and remove uses
 * commit, which writes to disk synchronously before returning, so the change is visible as soon as
 * the call completes. Calling these setters on the main thread blocks it for the duration of that
 * disk write. Reading a missing key returns the default the getter passes in, whether that is
 * false, 0, 0L or null.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系统配置(SharedPreferences), 未保存的值读出为 0 / false / null
 */
public class SystemPreference {

	public static final String PREFERENCE_NAME = "system_preference";

	private static SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context ctx, String key) {
		// Reading a key that was stored with a different type throws ClassCastException instead of
		// returning the default.
		return getPreferences(ctx).getBoolean(key, false);
	}

	public static int getInt(Context ctx, String key) {
		return getPreferences(ctx).getInt(key, 0);
	}

	public static long getLong(Context ctx, String key) {
		return getPreferences(ctx).getLong(key, 0L);
	}

	public static String getString(Context ctx, String key) {
		return getPreferences(ctx).getString(key, null);
	}

	public static void setBoolean(Context ctx, String key, boolean value) {
		getPreferences(ctx).edit().putBoolean(key, value).commit();
	}

	public static void setInt(Context ctx, String key, int value) {
		getPreferences(ctx).edit().putInt(key, value).commit();
	}

	public static void setLong(Context ctx, String key, long value) {
		getPreferences(ctx).edit().putLong(key, value).commit();
	}

	public static void setString(Context ctx, String key, String value) {
		getPreferences(ctx).edit().putString(key, value).commit();
	}

	public static void remove(Context ctx, String key) {
		getPreferences(ctx).edit().remove(key).commit();
	}

}
