/*
 * Returns the device's Settings.Secure.ANDROID_ID, mapping null to an empty string so callers
 * never get null.
 */
package com.renletro.reader;

import android.content.Context;
import android.provider.Settings;

/**
 * 本机标识：ANDROID_ID（十六进制串），取不到时为空串
 */
public class DeviceIdentity {

	public static String getId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
