/*
 * Adds a single-scroll-view entry point to GrpViewGroup2. setScrollView wraps the given view in a
 * one-entry map under key 0 and passes that map to setCateScrollMap; a null view passes an empty
 * map.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.valvalio.ec.unidesk.jt.ui2.widget.ElasticScrollView2;
import com.valvalio.ec.unidesk.jt.ui2.widget.GrpViewGroup2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 分组磁贴的分屏容器(一个组员一屏), 即 GrpViewGroup2;
 * 第一代桌面只有一个滚动页, 用 setScrollView 代替 setCateScrollMap,
 * 左右滑动分组时禁止该滚动页拦截触摸事件
 */
public class GrpViewGroup extends GrpViewGroup2 {

	public GrpViewGroup(Context context) {
		super(context);
	}

	public GrpViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrpViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollView(ElasticScrollView2 scrollView) {
		// A new map is built on every call rather than the previous one being modified.
		ConcurrentHashMap<Long, ElasticScrollView2> scrollMap = new ConcurrentHashMap<Long, ElasticScrollView2>();
		// ConcurrentHashMap rejects null values, so a null view is left out instead of being put.
		if (scrollView != null) {
			scrollMap.put(0L, scrollView);
		}
		setCateScrollMap(scrollMap);
	}

}
