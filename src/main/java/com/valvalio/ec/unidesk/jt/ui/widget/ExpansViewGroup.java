/*
 * Lays out group members the way PostsViewGroup does, overriding only getChildLeft, so every
 * member starts at the left padding edge.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

/**
 * 展开分组(ExpansGroupLayout)里的组员容器: 组员上下排成一列
 * <p>
 * 纵向与PostsViewGroup一样按startY相对第一个组员摆放, 横向靠左(留出左内边距)
 */
public class ExpansViewGroup extends PostsViewGroup {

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
	protected int getChildLeft(BaseWordPosts posts) {
		// The posts argument is ignored, so all members share one left edge.
		return getPaddingLeft();
	}
}
