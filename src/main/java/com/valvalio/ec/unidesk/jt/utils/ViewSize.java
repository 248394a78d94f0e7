/*
 * Computes the pixel sizes used by the desktop layout: screen, status bar, the two-column tile,
 * template cells and the category title bar. There is one shared object, and every getInstance
 * call recomputes its fields from the given Activity. Code that holds a reference therefore sees
 * the values from the most recent call.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;

/**
 * 桌面布局用到的尺寸(像素): 屏幕, 状态栏, 磁贴, 模板, 分类标题栏
 */
public class ViewSize {

	private static ViewSize instance;

	/** 模板每行个数 */
	public int xCells;
	public int statusBarHeight;
	public int screenWidth;
	public int screenHeight;
	/** 一个2格宽磁贴的宽, 高 */
	public int postsWidth;
	public int postsHeight;
	/** 模板宽, 高 */
	public int templateWidth;
	public int templateHeight;
	/** 分类标题栏高 */
	public int cateTopHeight;

	private ViewSize() {
	}

	/**
	 * 取得尺寸, 每次按传入的 activity 重新计算
	 */
	public static synchronized ViewSize getInstance(Activity activity) {
		// Because creation and recomputation happen inside the synchronized method, two threads
		// never measure at the same time.
		if (instance == null) {
			instance = new ViewSize();
		}
		instance.measure(activity);
		return instance;
	}

	private void measure(Activity activity) {
		Resources res = activity.getResources();
		DisplayMetrics dm = new DisplayMetrics();
		// The metrics come from the Activity's current display, so they follow rotation at the
		// time of the call.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;

		CommonApplication app = CommonApplication.getInstance();
		// The template grid falls back to 2 per row when the application instance is absent or its
		// xCells is not positive, which also keeps the division below from dividing by zero.
		xCells = (app != null && app.xCells > 0) ? app.xCells : 2;

		int left = res.getDimensionPixelSize(R.dimen.drag_lay_pading_left);
		int right = res.getDimensionPixelSize(R.dimen.drag_lay_margin_right);
		// Example: for a 1080px screen with 20px left padding, 20px right margin and a 10px
		// work-space margin, each tile is (1080-20-20-10)/2, which is 515px.
		postsWidth = (screenWidth - left - right - res.getDimensionPixelSize(R.dimen.work_space_margin)) / 2;
		postsHeight = res.getDimensionPixelSize(R.dimen.posts_height);

		// Example: for a 1080px screen at density 3 with 3 cells and a 12px margin, the width is
		// 1080-30*2-12*2 = 996, and 996/3 = 332. Integer division drops any remainder.
		templateWidth = (screenWidth - DensityUtil.dip2px(activity, 10) * 2
				- res.getDimensionPixelSize(R.dimen.template_work_space_margin) * (xCells - 1)) / xCells;
		templateHeight = res.getDimensionPixelSize(R.dimen.template_height);

		cateTopHeight = res.getDimensionPixelSize(R.dimen.cate_top_height);
	}

}
