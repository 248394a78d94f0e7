/*
 * A ViewPager whose paging can be switched off. While disScroll(true) is in effect, it neither
 * intercepts nor consumes touches, so events stay with the page's children and no swipe starts.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 分类页面的ViewPager，拖动磁贴组时可禁止左右翻页
 */
public class CustomViewPager extends ViewPager {

	/** 为true时禁止翻页 */
	private boolean isDisScroll = false;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置是否禁止翻页
	 * 
	 * @param disScroll
	 *            true：禁止翻页，false：恢复翻页
	 */
	public void disScroll(boolean disScroll) {
		this.isDisScroll = disScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the gesture to the child views instead of starting a page drag.
		if (isDisScroll) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isDisScroll) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
