/*
 * A tab entry view that inflates the tab_item layout into itself and exposes its title TextView
 * for callers to fill in; it keeps the BaseWordPosts and the position it was built for.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

public class TabItemView extends RelativeLayout {

	private View mItemView;
	public TextView mTabTitleTextView;
	private int mPosition;
	private BaseWordPosts mBaseWordPosts;

	public TabItemView(Context context, BaseWordPosts baseWordPosts, int position) {
		super(context);
		this.mBaseWordPosts = baseWordPosts;
		this.mPosition = position;
		initItemView();
	}
	
	/**
	 * Inflates the tab_item layout into this view and looks up mTabTitleTextView.
	 */
	private void initItemView() {
		mItemView = LayoutInflater.from(getContext()).inflate(R.layout.tab_item, this, true);
		mTabTitleTextView = (TextView) mItemView.findViewById(R.id.title);
	}

	/**
	 * Only the constructor taking posts and position inflates the layout; these XML-style
	 * constructors leave mTabTitleTextView null.
	 */
	public TabItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TabItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
