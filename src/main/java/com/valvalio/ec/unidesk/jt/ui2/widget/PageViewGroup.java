/*
 * Lays out tiles at absolute positions stored in their BaseWordPosts tags. The stored screen-based
 * startY is turned into container coordinates by subtracting the status bar and two title bars.
 * Callers must set screenWidth, screenHeight and statusBarHeight before measuring, because they
 * feed the fallback width, the minimum height and that offset. onMeasure and onLayout use the same
 * offset, so a tile's measured bottom matches where it is drawn.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

/**
 * 分类页面中放置磁贴的容器。
 * 每个子View的tag为BaseWordPosts，按其startX、startY摆放；startY是屏幕坐标，
 * 含状态栏和两个标题栏的高度，摆放时减去这部分，得到在本容器中的位置。
 */
public class PageViewGroup extends ViewGroup {

	/** 单位磁贴宽度 */
	private int oneTimeWidth = 0;
	/** 单位磁贴高度 */
	private int oneTimeHeight = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int statusBarHeight = 0;

	public PageViewGroup(Context context) {
		super(context);
	}

	public PageViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getOneTimeWidth() {
		return oneTimeWidth;
	}

	public void setOneTimeWidth(int oneTimeWidth) {
		this.oneTimeWidth = oneTimeWidth;
	}

	public int getOneTimeHeight() {
		return oneTimeHeight;
	}

	public void setOneTimeHeight(int oneTimeHeight) {
		this.oneTimeHeight = oneTimeHeight;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	/**
	 * 磁贴坐标的纵向起点：状态栏 + 两个标题栏
	 */
	private int getTopOffset() {
		// With a status bar of 60 and top_title_height 120 the offset is 300, so a tile with
		// startY 500 is drawn at 200.
		return statusBarHeight
				+ getResources().getDimensionPixelSize(R.dimen.top_title_height) * 2;
	}

	// 测量子View，未指定高度时取磁贴的最大下边界，至少占满标题栏以下的屏幕
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = widthSize;
		// An unspecified width falls back to screenWidth.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = screenWidth;
		}

		int topOffset = getTopOffset();
		int maxBottom = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			// Gone children neither count toward the height nor get laid out.
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int top = 0;
			// Children without a BaseWordPosts tag are still measured and count from top 0.
			if (child.getTag() instanceof BaseWordPosts) {
				top = ((BaseWordPosts) child.getTag()).startY - topOffset;
			}
			maxBottom = Math.max(maxBottom, top + child.getMeasuredHeight());
		}

		int height = heightSize;
		// Unless the height is exact, it is the lowest tile bottom plus one margin, raised to at
		// least the screen below the offset and capped by an AT_MOST limit. Bottom 900, margin 20,
		// screen 1920 and offset 300 give max(920, 1620) = 1620.
		if (heightMode != MeasureSpec.EXACTLY) {
			height = maxBottom
					+ getResources().getDimensionPixelSize(R.dimen.work_space_margin);
			int minHeight = screenHeight - topOffset;
			if (height < minHeight) {
				height = minHeight;
			}
			if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
				height = heightSize;
			}
		}
		setMeasuredDimension(width, height);
	}

	// 根据磁贴记录的位置进行布局
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int topOffset = getTopOffset();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Untagged children sit at the top left corner.
			int left = 0;
			int top = 0;
			if (child.getTag() instanceof BaseWordPosts) {
				BaseWordPosts posts = (BaseWordPosts) child.getTag();
				left = posts.startX;
				top = posts.startY - topOffset;
			}
			child.layout(left, top, left + child.getMeasuredWidth(),
					top + child.getMeasuredHeight());
		}
	}
}
