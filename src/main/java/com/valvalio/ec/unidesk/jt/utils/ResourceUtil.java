/*
 * Reads the screen size, status bar height and a 60dp pixel value once, when the class is loaded.
 * It uses the system Resources, so the values reflect the metrics at load time and are not
 * refreshed later.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 屏幕相关的尺寸(像素), 类加载时从系统显示参数取得
 */
public class ResourceUtil {

	public static int SCREEN_WIDTH;

	public static int SCREEN_HEIGHT;

	public static int STATUS_BAR_HEIGHT;

	public static int DP_60;

	static {
		Resources res = Resources.getSystem();
		DisplayMetrics dm = res.getDisplayMetrics();
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// If the platform has no status_bar_height dimension, the height is taken as 0.
		STATUS_BAR_HEIGHT = id > 0 ? res.getDimensionPixelSize(id) : 0;
		// Rounded like DensityUtil: at density 2.0 this is 120.5, which truncates to 120.
		DP_60 = (int) (60 * dm.density + 0.5f);
	}

}
