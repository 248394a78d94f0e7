/*
 * Shows a horizontal row of tab titles, one per BaseWordPosts, kept in step with a ViewPager and a
 * HorizontalScrollView. initTabContainer rebuilds the children from the list, highlights child 0
 * and remembers it as current, then calls setTabSelected for the pager's current page.
 * setTabSelected moves the highlight from mCurrentItemView to the child at the given index and,
 * unless refresh is true, scrolls the strip to that tab and switches the pager. Tab clicks go
 * through ItemViewOnClickListener, which tracks mCurrentItemIndex. Because of mLoadTemp, the first
 * setTabSelected call on an instance returns without doing anything.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.List;

public class TabContainer extends LinearLayout {

	private ViewPager mViewPager;
	private HorizontalScrollView mTabsHorizontalScrollView;
	private List<BaseWordPosts> mBaseWordPostsList;

	/**
	 * Index of the last clicked tab; it changes only on clicks and through its setter, not in
	 * setTabSelected.
	 */
	private int mCurrentItemIndex;
	private View mCurrentItemView;
	/**
	 * Starts true and is consumed by the first setTabSelected call.
	 */
	private boolean mLoadTemp = true;
	/**
	 * Set by setBaseWordPostsList or setTabSelected, then reused by the next initTabContainer and
	 * by tab clicks.
	 */
	private boolean mRefresh = false;
	/** 标签标题左右内边距 */
	private int mPadding = DensityUtil.dip2px(getContext(), 10.0F);

	public TabContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TabContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabContainer(Context context) {
		super(context);
	}

	/**
	 * 初始化方法
	 * 
	 * @param baseWordPostsList
	 *            标签数据list
	 * @param tabsHorizontalScrollView
	 *            水平滚动条
	 * @param viewPager
	 *            用来滑动Tab页的viewPager
	 */
	public void initTabContainer(List<BaseWordPosts> baseWordPostsList, HorizontalScrollView tabsHorizontalScrollView,
			ViewPager viewPager) {
		// Clears the old tabs first so repeated calls do not duplicate them.
		removeAllViews();
		mBaseWordPostsList = baseWordPostsList;
		mTabsHorizontalScrollView = tabsHorizontalScrollView;
		mViewPager = viewPager;

		// A null or empty list leaves the container empty and selects nothing.
		if (mBaseWordPostsList != null && mBaseWordPostsList.size() != 0) {
			for (int i = 0; i < mBaseWordPostsList.size(); i++) {
				BaseWordPosts baseWordPosts = mBaseWordPostsList.get(i);
				loadItemView(baseWordPosts, i);
			}
			// On a new instance this first call returns early, so tab 0 stays highlighted even if
			// the pager is on another page.
			setTabSelected(viewPager.getCurrentItem(), mRefresh);
		}
	}

	private void loadItemView(BaseWordPosts baseWordPosts, int position) {
		// Inflated with no parent, so addView gives each tab default LinearLayout params.
		View itemView = LayoutInflater.from(getContext()).inflate(R.layout.tab_item, null);
		TextView tabTitleTextView = (TextView) itemView.findViewById(R.id.title);
		tabTitleTextView.setText(baseWordPosts.title);

		// Tab 0 is highlighted and stored here so that mCurrentItemView is set before
		// setTabSelected reads it.
		if (position == 0) {
			tabTitleTextView.setBackgroundResource(R.drawable.tab_focus);
			tabTitleTextView.setTextColor(getResources().getColor(R.color.tab_title_focus));

			mCurrentItemView = itemView;
		} else {
			tabTitleTextView.setBackgroundResource(R.drawable.tab_nofocus);
			tabTitleTextView.setTextColor(getResources().getColor(R.color.tab_title_nofocus));
		}
		tabTitleTextView.setPadding(mPadding, 0, mPadding, 0);
		// Each listener keeps its own tab position.
		itemView.setOnClickListener(new ItemViewOnClickListener(position));
		addView(itemView);
	}

	/**
	 * 选中tab位置的方法
	 * 
	 * @param index
	 *            索引值
	 * @param refresh
	 *            是否为刷新，刷新时不滚动标签栏也不切换页面
	 */
	public void setTabSelected(int index, boolean refresh) {
		this.mRefresh = refresh;
		if (mLoadTemp) {
			mLoadTemp = false;
			return;
		}
		int size = mBaseWordPostsList.size();
		// An index at or past the list size changes nothing; with 3 tabs, index 3 returns.
		if (size < 0 || index >= size) {

			return;
		}

		// Clears the old highlight first; when index is the current tab, it is cleared and then
		// highlighted again.
		TextView textTitle = (TextView) mCurrentItemView.findViewById(R.id.title);
		textTitle.setBackgroundResource(R.drawable.tab_nofocus);
		textTitle.setTextColor(getResources().getColor(R.color.tab_title_nofocus));
		textTitle.setPadding(mPadding, 0, mPadding, 0);

		// Child order matches list order because initTabContainer adds tabs in list order.
		this.mCurrentItemView = this.getChildAt(index);
		textTitle = (TextView) mCurrentItemView.findViewById(R.id.title);
		textTitle.setBackgroundResource(R.drawable.tab_focus);
		textTitle.setTextColor(getResources().getColor(R.color.tab_title_focus));
		textTitle.setPadding(mPadding, 0, mPadding, 0);

        // A refresh only restyles; otherwise the strip scrolls to the tab's left edge and the
        // pager moves to the page with animation.
        if (!refresh){
        	int left = mCurrentItemView.getLeft();
        	mTabsHorizontalScrollView.smoothScrollTo(left, 0);
        	mViewPager.setCurrentItem(index, true);
        }
	}

	class ItemViewOnClickListener implements OnClickListener {

		private int mPosition;

		public ItemViewOnClickListener(int position) {
			this.mPosition = position;
		}

		@Override
		public void onClick(View v) {
			// Clicking the already chosen tab does nothing; mCurrentItemIndex starts at 0, so the
			// first click on tab 0 is ignored.
			if (mCurrentItemIndex != mPosition) {
				mCurrentItemIndex = mPosition;
				setTabSelected(mCurrentItemIndex, mRefresh);
				// Switches the pager even when mRefresh made setTabSelected only restyle the tabs.
				mViewPager.setCurrentItem(mPosition, true);
			}
		}
	}

	/**
	 * 更改相应位置的点提示
	 * 
	 * @param index
	 *            标签位置
	 * @param shouldShow
	 *            是否设置提示
	 */
	public void changeTabPointAtIndex(int index, boolean shouldShow) {
		// getChildAt returns null when the index is out of range, so such an index is ignored;
		// each tab layout must contain pointFlag.
		View itemView = this.getChildAt(index);
		if (itemView != null) {
			ImageView flag = (ImageView) itemView.findViewById(R.id.pointFlag);
			if (shouldShow) {
				flag.setVisibility(View.VISIBLE);
			} else {
				flag.setVisibility(View.GONE);
			}
		}
	}

	/* ============================= getter and setter ========================== */
	public List<BaseWordPosts> getBaseWordPostsList() {
		return mBaseWordPostsList;
	}

	public void setBaseWordPostsList(List<BaseWordPosts> baseWordPostsList, boolean refresh) {
		this.mBaseWordPostsList = baseWordPostsList;
		this.mRefresh = refresh;
		// Reuses the stored scroll view and pager, so these must have been set by an earlier
		// initTabContainer or by the setters when the list is non-empty.
		initTabContainer(baseWordPostsList, mTabsHorizontalScrollView, mViewPager);
	}

	public int getCurrentItemIndex() {
		return mCurrentItemIndex;
	}

	public void setCurrentItemIndex(int currentItemIndex) {
		this.mCurrentItemIndex = currentItemIndex;
	}

	public View getCurrentItemView() {
		return mCurrentItemView;
	}

	public void setCurrentItemView(View currentItemView) {
		this.mCurrentItemView = currentItemView;
	}

	public void setViewPager(ViewPager viewPager) {
		this.mViewPager = viewPager;
	}

	public void setTabsHorizontalScrollView(HorizontalScrollView tabsHorizontalScrollView) {
		this.mTabsHorizontalScrollView = tabsHorizontalScrollView;
	}
}
