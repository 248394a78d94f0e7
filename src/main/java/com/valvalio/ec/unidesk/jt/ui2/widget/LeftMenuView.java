/*
 * Side menu that inflates left_menu into itself and sends clicks on the knowledge, scanner,
 * setting and user rows to one MenuItemClickListener. On touch, it swaps pressed and normal icon
 * backgrounds for the knowledge and setting rows. loadUserInfo shows the user name taken from the
 * application object.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

public class LeftMenuView extends RelativeLayout implements View.OnTouchListener,
		View.OnClickListener {
	private View mMenuView;
	private LayoutInflater mLayoutInflater;

	private ImageView mKnowledgeImageView;
	private ImageView mSettingImageView;

	private LinearLayout mKnowledgeLinearLayout;
	private LinearLayout mScannerLinearLayout;
	private LinearLayout mSettingLinearLayout;
	private LinearLayout mUserLinearLayout;

	private MenuItemClickListener mMenuItemClickListener;

	public LeftMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMenuView();
	}

	public LeftMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMenuView();
	}

	public LeftMenuView(Context context) {
		super(context);
		initMenuView();
	}

	/**
	 * Run by every constructor. With attachToRoot true, the inflater adds the layout under this
	 * view, and the lookups below search that tree.
	 */
	private void initMenuView() {
		mLayoutInflater = LayoutInflater.from(getContext());
		mMenuView = mLayoutInflater.inflate(R.layout.left_menu, this, true);
		mKnowledgeLinearLayout = (LinearLayout) mMenuView
				.findViewById(R.id.knowledge_outside_layout);
		mScannerLinearLayout = (LinearLayout) mMenuView
				.findViewById(R.id.scannerLinearLayout);
		mSettingLinearLayout = (LinearLayout) mMenuView
				.findViewById(R.id.setting_layout);

		mKnowledgeImageView = (ImageView) mMenuView
				.findViewById(R.id.knowledge_img);
		mSettingImageView = (ImageView) mMenuView
				.findViewById(R.id.setting_img);
		mUserLinearLayout = (LinearLayout) mMenuView
				.findViewById(R.id.user_layout);

		// The scanner row also gets this touch listener, but onTouch has branches only for
		// knowledge and setting. The user row gets clicks only.
		mKnowledgeLinearLayout.setOnTouchListener(this);
		mScannerLinearLayout.setOnTouchListener(this);
		mSettingLinearLayout.setOnTouchListener(this);

		mKnowledgeLinearLayout.setOnClickListener(this);
		mScannerLinearLayout.setOnClickListener(this);
		mSettingLinearLayout.setOnClickListener(this);
		mUserLinearLayout.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
		if (paramView.getId() == R.id.knowledge_outside_layout) {
			switch (paramMotionEvent.getAction()) {
			case 0:
				mKnowledgeImageView.setBackgroundDrawable(getContext()
						.getResources().getDrawable(R.drawable.knowledge_press));
				break;
			case 1:
				mKnowledgeImageView.setBackgroundDrawable(getContext()
						.getResources().getDrawable(R.drawable.knowledge));
				break;
			case 2:
				// During a move, restores the normal icon once the row no longer reports itself
				// pressed, for example after the finger slides off it.
				if (!this.mKnowledgeLinearLayout.isPressed()) {
					mKnowledgeImageView.setBackgroundDrawable(getContext()
							.getResources().getDrawable(R.drawable.knowledge));
				}
			}

		} else if (paramView.getId() == R.id.setting_layout) {
			switch (paramMotionEvent.getAction()) {
			case 0:
				mSettingImageView.setBackgroundDrawable(getContext()
						.getResources().getDrawable(R.drawable.settings_press));
				break;
			case 1:
				mSettingImageView.setBackgroundDrawable(getContext()
						.getResources().getDrawable(R.drawable.settings));
				break;
			case 2:
				if (!this.mSettingLinearLayout.isPressed()) {
					mSettingImageView.setBackgroundDrawable(getContext()
							.getResources().getDrawable(R.drawable.settings));
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// The listener tells the rows apart by the view passed in; the second argument is always
		// null.
		mMenuItemClickListener.itemClick(v, null);
	}

	/**
	 * Returns true only when both userName and staffId are non-empty. Only in that case is the
	 * user_name text set.
	 */
	public boolean loadUserInfo(CommonApplication context) {
		boolean flag = false;
		if (StringUtils.isEmpty(context.userName)
				|| StringUtils.isEmpty(context.staffId)) {
			flag = false;
		} else {
			if (!StringUtils.isEmpty(context.userName)) {
				TextView nameText = (TextView) this.findViewById(R.id.user_name);
				nameText.setText(context.userName);
			}
			flag = true;
		}
		return flag;
	}

	public void setMenuItemClickListener(
			MenuItemClickListener paramMenuItemClickListener) {
		mMenuItemClickListener = paramMenuItemClickListener;
	}
}
