/*
 * Places tile views inside one category band by the coordinates stored in each child's
 * BaseWordPosts tag. Measuring takes an exact height from the parent when one is given, otherwise
 * the lowest tile bottom plus padding. Layout puts each child at its startX and at its startY
 * minus the smallest startY among the children. Both passes recompute that origin, so every child
 * must carry a BaseWordPosts tag before it is measured.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

/**
 * 第一代桌面一个分类下的磁贴容器(分类标题栏下方)
 * <p>
 * 每个子View的tag是它的磁贴(BaseWordPosts), 按磁贴坐标摆放: 横向用startX(分类占满屏宽),
 * 纵向用相对本分类第一个磁贴的startY, 这样分类整体上下移动时不必重新布局; 内边距计入
 */
public class PostsViewGroup extends ViewGroup {
	private static final String TAG = "PostsViewGroup";

	public PostsViewGroup(Context context) {
		super(context);
	}

	public PostsViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostsViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children get the parent's width spec but an unspecified height, so each tile reports its
		// natural height.
		measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			// 内容高度: 最低的磁贴底边
			int originY = getOriginY();
			height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				BaseWordPosts posts = (BaseWordPosts) child.getTag();
				// Example: origin 400 and a tile at startY 520 with measured height 150 gives a
				// local bottom of 270.
				int bottom = posts.startY - originY + child.getMeasuredHeight();
				if (bottom > height) {
					height = bottom;
				}
			}
			height += getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int originY = getOriginY();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			BaseWordPosts posts = (BaseWordPosts) child.getTag();
			// Subclasses may override getChildLeft to change horizontal placement. The top adds
			// padding top, but the left adds no padding here.
			int left = getChildLeft(posts);
			int top = getPaddingTop() + posts.startY - originY;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	/**
	 * 磁贴的左边: 按它的startX
	 */
	protected int getChildLeft(BaseWordPosts posts) {
		return posts.startX;
	}

	/**
	 * 本分类最上面磁贴的startY, 即容器顶边对应的桌面坐标
	 */
	private int getOriginY() {
		int originY = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			BaseWordPosts posts = (BaseWordPosts) getChildAt(i).getTag();
			if (posts.startY < originY) {
				originY = posts.startY;
			}
		}
		// With no children no tile sets a minimum, so callers get 0 instead of the
		// Integer.MAX_VALUE starting value.
		return originY == Integer.MAX_VALUE ? 0 : originY;
	}

}
