/*
 * Inflates page_category into itself and exposes its elastic scroll view, its cate_llayout linear
 * layout and its posts_llayout PageViewGroup. Both constructors run init, so the getters return
 * the looked-up views once construction ends.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valvalio.ec.unidesk.jt.R;

public class PageView extends RelativeLayout {

	private View pageView;

	private ElasticScrollView2 scroll;
	private LinearLayout scrollLinearLayout;
	private PageViewGroup pageViewGroup;
	
	public View getPageView() {
		return pageView;
	}

	public ElasticScrollView2 getScroll() {
		return scroll;
	}
	
	public LinearLayout getScrollLinearLayout() {
		return scrollLinearLayout;
	}

	public PageViewGroup getPageViewGroup() {
		return pageViewGroup;
	}

	public PageView(Context context) {
		super(context);
		init();
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		pageView = LayoutInflater.from(getContext()).inflate(
				R.layout.page_category, this, true);
		// The cast requires the view with id scroll in the layout to be an ElasticScrollView2, and
		// posts_llayout must likewise be a PageViewGroup.
		scroll = (ElasticScrollView2) pageView.findViewById(R.id.scroll);
		scrollLinearLayout = (LinearLayout) pageView.findViewById(R.id.cate_llayout);
		pageViewGroup = (PageViewGroup) pageView.findViewById(R.id.posts_llayout);
		
	}

}
