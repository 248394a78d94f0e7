/*
 * Places category cells at absolute positions taken from the BaseWordPosts in each child's tag.
 * Every cell is shifted up so that the smallest startY among the children lands on the container's
 * top edge. Callers set cateWidth and cateHeight before layout to force one fixed cell size. While
 * either of them is zero, each child measures itself against the container's own specs. The
 * container always reports the sizes from its incoming specs, wherever the children end up.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

/**
 * 分类编辑界面的分类容器：每个子View按其tag(BaseWordPosts)的startX/startY摆放。
 * startY是含状态栏、标题栏的屏幕坐标，容器以第一行的startY为自己的顶部。
 */
public class CateViewGroup2 extends ViewGroup {

	private static final String TAG = "CateViewGroup2";

	/**
	 * Fixed cell size in pixels; zero means no fixed size.
	 */
	private int cateWidth = 0;
	private int cateHeight = 0;

	public CateViewGroup2(Context context) {
		super(context);
	}

	public CateViewGroup2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CateViewGroup2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getCateWidth() {
		return cateWidth;
	}

	public void setCateWidth(int cateWidth) {
		this.cateWidth = cateWidth;
	}

	public int getCateHeight() {
		return cateHeight;
	}

	public void setCateHeight(int cateHeight) {
		this.cateHeight = cateHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			// Both values must be positive; with only one of them set, the child falls back to
			// measureChild.
			if (cateWidth > 0 && cateHeight > 0) {
				// 每个分类格子大小固定
				child.measure(MeasureSpec.makeMeasureSpec(cateWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(cateHeight, MeasureSpec.EXACTLY));
			} else {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		// 第一行的startY作为容器顶部
		int topY = Integer.MAX_VALUE;
		for (int i = 0; i < childCount; i++) {
			BaseWordPosts cate = (BaseWordPosts) getChildAt(i).getTag();
			if (cate.startY < topY) {
				topY = cate.startY;
			}
		}
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			BaseWordPosts cate = (BaseWordPosts) child.getTag();
			// startX is used as it is, without the container's padding.
			int left = cate.startX;
			int top = cate.startY - topY;
			child.layout(left, top, left + child.getMeasuredWidth(),
					top + child.getMeasuredHeight());
		}
	}

}
