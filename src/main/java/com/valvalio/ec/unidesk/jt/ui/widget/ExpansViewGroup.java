package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

/**
 * 展开分组(ExpansGroupLayout)里的组员容器: 组员上下排成一列
 * <p>
 * 每个子View的tag是它的磁贴(BaseWordPosts), 纵向按startY相对第一个组员摆放, 横向靠左(留出左内边距)
 */
public class ExpansViewGroup extends ViewGroup {
	private static final String TAG = "ExpansViewGroup";

	public ExpansViewGroup(Context context) {
		super(context);
	}

	public ExpansViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpansViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			int originY = getOriginY();
			height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				BaseWordPosts posts = (BaseWordPosts) child.getTag();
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
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			BaseWordPosts posts = (BaseWordPosts) child.getTag();
			int top = getPaddingTop() + posts.startY - originY;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	/**
	 * 最上面组员的startY, 即容器顶边对应的坐标
	 */
	private int getOriginY() {
		int originY = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			BaseWordPosts posts = (BaseWordPosts) getChildAt(i).getTag();
			if (posts.startY < originY) {
				originY = posts.startY;
			}
		}
		return originY == Integer.MAX_VALUE ? 0 : originY;
	}

}
