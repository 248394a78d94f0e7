/*
 * Adds setmScreenWidth and setmScreenCount to TemplateContainerPager; each only forwards to
 * setScreenWidth or setScreenCount, so both naming styles set the same paging state, and all
 * layout and touch behaviour is inherited unchanged.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * template_pop_st2 里的模板分页容器(temp_llayout)。TemplateContainerView 把它当作
 * TemplateContainerPager 使用，TemplateContainer 用这里 m 开头的设置方法名。
 */
public class TemplateViewGroup2 extends TemplateContainerPager {

	public TemplateViewGroup2(Context context) {
		super(context);
	}

	public TemplateViewGroup2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TemplateViewGroup2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setmScreenWidth(int mScreenWidth) {
		setScreenWidth(mScreenWidth);
	}

	public void setmScreenCount(int mScreenCount) {
		setScreenCount(mScreenCount);
	}

}
