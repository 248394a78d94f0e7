/*
 * Base for the ui2 screens. It fills public size fields that the desk code reads. initScreenSize
 * copies screen and tile sizes from ViewSize, derives the category sizes from dimension resources,
 * and saves the screen size to SystemPreference. resetCatePosition reads statusBarHeight,
 * cateEditWidth, cateEditHeight and mCateCol, so its coordinates are correct only after
 * initScreenSize has run.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.ViewSize;

import java.util.ArrayList;

/**
 * 新版界面(ui2)的基类: 在 BaseActivity 之上, initView 之前算出桌面用到的界面尺寸
 */
public abstract class BaseActivity2 extends BaseActivity {

	public static final String TAG = "BaseActivity2";

	/** 分类编辑页每行的分类数 */
	public static final int CATE_COLUMNS = 4;

	public int screenWidth;
	public int screenHeight;
	public int statusBarHeight;
	/** 单个磁贴宽高 */
	public int postsWidth;
	public int postsHeight;
	/** 分类标题栏高度 */
	public int cateHeight;
	/** 分类编辑页中每个分类的宽高及每行个数 */
	public int cateEditWidth;
	public int cateEditHeight;
	public int mCateCol;
	/** 最近一次触摸的位置 */
	public int eventX;
	public int eventY;

	/**
	 * 界面尺寸: 屏幕与磁贴取自 ViewSize(拖动逻辑也用它), 分类相关的尺寸由 dimen 算出.
	 * 屏幕宽高同时存入 SystemPreference(screenWidth/screenHeight), 供分组翻页和弹出框使用
	 */
	@Override
	protected void initScreenSize() {
		ViewSize viewSize = ViewSize.getInstance(this);
		screenWidth = viewSize.screenWidth;
		screenHeight = viewSize.screenHeight;
		statusBarHeight = viewSize.statusBarHeight;
		postsWidth = viewSize.postsWidth;
		postsHeight = viewSize.postsHeight;

		cateHeight = getResources().getDimensionPixelSize(R.dimen.cate_top_height);
		mCateCol = CATE_COLUMNS;
		cateEditHeight = getResources().getDimensionPixelSize(R.dimen.cate_edit_height);
		// Cell width is the screen width minus left and right padding and the three gaps between
		// four columns, divided by four. Example: width 1080, padding 30, gap 12 gives
		// (1080-60-36)/4 = 246. Integer division drops any remainder.
		cateEditWidth = (screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.drag_lay_pading_left_2) - (mCateCol - 1)
				* getResources().getDimensionPixelSize(R.dimen.work_space_margin))
				/ mCateCol;

		SystemPreference.setInt(ctx, "screenWidth", screenWidth);
		SystemPreference.setInt(ctx, "screenHeight", screenHeight);
	}

	/**
	 * 按列表顺序重新计算分类在编辑网格中的行列及坐标(每行 mCateCol 个)
	 */
	public void resetCatePosition(ArrayList<BaseWordPosts> cateList) {
		int margin = getResources().getDimensionPixelSize(R.dimen.work_space_margin);
		// The grid top sits below the status bar, two title bars, a 27dp band and the workspace
		// top padding.
		int top = statusBarHeight + getResources().getDimensionPixelSize(R.dimen.top_title_height) * 2
				+ DensityUtil.dip2px(ctx, 27) + getResources().getDimensionPixelSize(R.dimen.work_space_pading_top);
		int left = getResources().getDimensionPixelSize(R.dimen.drag_lay_pading_left_2);
		for (int i = 0; i < cateList.size(); i++) {
			BaseWordPosts cate = cateList.get(i);
			// Example with 4 columns: list index 5 goes to row 1, col 1. That gives startX = left
			// + cateEditWidth + margin and startY = top + cateEditHeight + margin.
			cate.col = i % mCateCol;
			cate.row = i / mCateCol;
			cate.startY = top + cate.row * (cateEditHeight + margin);
			cate.endY = cate.startY + cateEditHeight;
			cate.startX = left + cate.col * (cateEditWidth + margin);
			// Only the list order decides a cell. Start and end are written together, so each
			// category's bounds always match its new cell.
			cate.endX = cate.startX + cateEditWidth;
		}
	}
}
