/*
 * Builds and holds a popup menu with edit and refresh entries and a marker image that flags new
 * templates. initPopupWindow creates the PopupWindow only on its first call, inflating the layout
 * and routing both entries' clicks to this object. Later calls only update the marker's
 * visibility. Clicks are forwarded to the MenuItemClickListener, which must be set before the menu
 * is tapped. Callers show the popup through getPopupWindow.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

import java.util.List;

public class RightMenuView implements View.OnClickListener {
	private Context context;
	private View menuView;

	private RelativeLayout mEditRelativeLayout;
	private RelativeLayout mRefreshRelativeLayout;
	/**
	 * 是否有新模块标志图
	 */
	private ImageView mHaveNewTemplateImageView;
	/**
	 * 记录是否有新模板，显示小红色标志
	 */
	private boolean mHaveNewTemplate;

	private MenuItemClickListener menuItemClickListener;

	private ViewPager mViewPager;

	private PopupWindow mPopupWindow;
	private List<BaseWordPosts> mPostsCateList;

	public RightMenuView(Context context) {
		this.context = context;
	}

	private void initRightMenuView() {

	}

	private View initPopupView() {
		// Inflated with no parent, so the popup's own WRAP_CONTENT size decides the window size.
		View menuView = LayoutInflater.from(context).inflate(R.layout.right_top_menu, null);
		mEditRelativeLayout = (RelativeLayout) menuView.findViewById(R.id.edit_layout);
		mHaveNewTemplateImageView = (ImageView) menuView.findViewById(R.id.haveNewTemplateFlagImg);
		mRefreshRelativeLayout = (RelativeLayout) menuView.findViewById(R.id.refresh_layout);
		return menuView;
	}

	/**
	 * 
	 * @param haveNewTemplate
	 *            是否有新模板
	 */
	public void initPopupWindow(boolean haveNewTemplate) {
		if (mPopupWindow == null) {
			// The last argument makes the popup focusable, so it takes key and touch focus while
			// shown.
			mPopupWindow = new PopupWindow(initPopupView(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

			// Gives the window a background, which PopupWindow needs on older Android versions to
			// close on outside touches and the back key.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setTouchable(true);
			mEditRelativeLayout.setOnClickListener(this);
			mRefreshRelativeLayout.setOnClickListener(this);
		}
		// Runs on every call, so the marker follows the latest flag even when the popup already
		// exists.
		if (haveNewTemplate) {
			mHaveNewTemplateImageView.setVisibility(View.VISIBLE);
		} else {
			mHaveNewTemplateImageView.setVisibility(View.GONE);
		}
	}

	public void dismissPopupWindow() {
		// Does nothing before initPopupWindow or when the popup is not showing.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	public PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	/**
	 * Shows the marker whenever the popup view exists, whatever status is passed, and does nothing
	 * before initPopupWindow.
	 */
	public void showHaveNewTemplateImageView(int status) {
		if (mHaveNewTemplateImageView != null) {
			mHaveNewTemplateImageView.setVisibility(View.VISIBLE);
		}
	}

	public void setMenuItemClickListener(MenuItemClickListener menuItemClickListener) {
		this.menuItemClickListener = menuItemClickListener;
	}

	@Override
	public void onClick(View view) {
		// Passes the tapped entry so the listener can tell edit from refresh by its id; the second
		// argument is always null here.
		menuItemClickListener.itemClick(view, null);

	}
}
