/*
 * Stores login settings in a private SharedPreferences file: the last staff id used to log in,
 * plus each staff id's current area code and list of available areas. Each per-staff key is the
 * staff id with a fixed suffix, for example "A1" becomes "A1_areaCode". The area list is stored as
 * Gson JSON text.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valvalio.ec.unidesk.jt.models.desktop.AreaInfo;

import java.util.ArrayList;

/**
 * 登录用户的配置: 最近登录的工号, 每个工号当前的地市和可选地市
 */
public class LoginPreference {

	public static final String PREFERENCE_NAME = "login_preference";

	public static final String KEY_LOGIN_STAFF_ID = "loginStaffId";

	private static SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static void saveLoginStaffId(Context ctx, String staffId) {
		// commit writes synchronously, so the value is on disk before the method returns.
		getPreferences(ctx).edit().putString(KEY_LOGIN_STAFF_ID, staffId).commit();
	}

	public static void saveAreaCode(Context ctx, String staffId, String areaCode) {
		// A null staffId is concatenated as "null", giving the key "null_areaCode".
		getPreferences(ctx).edit().putString(staffId + "_areaCode", areaCode).commit();
	}

	public static void saveUserArea(Context ctx, String staffId, ArrayList<AreaInfo> areaList) {
		getPreferences(ctx).edit().putString(staffId + "_userArea", new Gson().toJson(areaList)).commit();
	}

}
