/*
 * Wraps children into rows from left to right and starts a new row when the next child would pass
 * the available width. onMeasure does all of the placement, storing each child's top-left corner
 * in its FlowLayout.LayoutParams. onLayout only applies those stored positions, so it depends on a
 * measure pass having run first. GONE children take no space, and the spacing comes from styled
 * attributes that default to 0.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvalio.ec.unidesk.jt.R;

/**
 * 流式布局：子 View 从左到右排列，本行放不下时换到下一行。分享界面用它放联系人标签，最后一个子
 * View 是号码输入框。子 View 间距由 horizontalSpacing / verticalSpacing 属性给出。
 */
public class FlowLayout extends ViewGroup {

	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		try {
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
			verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This is the width left for children once padding is removed.
		int widthLimit = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With UNSPECIFIED there is no width limit and every child stays on one row.
		boolean limited = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

		int lineWidth = 0; // 本行已用宽度（含末尾间距）
		int lineHeight = 0; // 本行最高子 View 的高度
		int lineTop = 0; // 本行顶端，相对内容区
		int maxWidth = 0;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// measureChild measures each child against the parent's spec minus this layout's
			// padding.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// 本行已有子 View 且放不下时换行；行首的子 View 再宽也留在本行
			if (limited && lineWidth > 0 && lineWidth + childWidth > widthLimit) {
				lineTop += lineHeight + verticalSpacing;
				lineWidth = 0;
				lineHeight = 0;
			}

			// The cast holds because checkLayoutParams and the generate methods ensure that
			// children carry this class's LayoutParams.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			lp.x = getPaddingLeft() + lineWidth;
			lp.y = getPaddingTop() + lineTop;

			lineWidth += childWidth + horizontalSpacing;
			lineHeight = Math.max(lineHeight, childHeight);
			// The trailing spacing is removed so that the widest row is counted without it.
			maxWidth = Math.max(maxWidth, lineWidth - horizontalSpacing);
		}

		int width = maxWidth + getPaddingLeft() + getPaddingRight();
		int height = lineTop + lineHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the wanted size within the parent's EXACTLY or AT_MOST limit.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false for foreign params makes the framework convert them through
		// generateLayoutParams.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Only width and height are carried over from the given params.
		return new LayoutParams(p.width, p.height);
	}

	/**
	 * 记下子 View 在 onMeasure 中算出的位置，onLayout 按它摆放。
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * These are pixel offsets in this layout's coordinates, padding already included.
		 */
		int x;
		int y;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
