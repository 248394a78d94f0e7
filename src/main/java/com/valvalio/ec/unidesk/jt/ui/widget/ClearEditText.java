/*
 * EditText that puts a clear icon in the right compound-drawable slot while it has focus and holds
 * text, and empties the text when a touch is released over that icon. The focus listener and the
 * text watcher drive the icon's visibility and share hasFocus. The touch handler treats the icon
 * as present only when the right slot is set.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valvalio.ec.unidesk.jt.R;

/**
 * 带清除图标的输入框: 获得焦点且有内容时右侧显示清除图标, 点击图标清空内容
 */
public class ClearEditText extends EditText {

	/** 清除图标, 布局中设置了 drawableRight 时用它, 否则用 ic_cancel */
	private Drawable mClearDrawable;

	private boolean hasFocus;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		// Passing editTextStyle keeps the usual EditText look when the view is inflated from a
		// layout.
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.ic_cancel);
		}
		// setCompoundDrawables uses the drawable's own bounds, so they must be set before the icon
		// is shown.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
		// A View holds only one focus listener, so setting another later would stop the icon from
		// following focus.
		setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean focus) {
				hasFocus = focus;
				setClearIconVisible(focus && getText().length() > 0);
			}
		});
		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Without focus the icon stays hidden, even when text is set from code.
				if (hasFocus) {
					setClearIconVisible(s.length() > 0);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 手指在清除图标范围内抬起时清空输入
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The check on the right slot means a touch while the icon is hidden never clears the
		// text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			int right = getWidth() - getPaddingRight();
			// The hit area is a strip the icon's width just inside the right padding; the vertical
			// position is not checked.
			boolean touchable = event.getX() > (right - mClearDrawable.getBounds().width())
					&& event.getX() < right;
			if (touchable) {
				// Clearing fires onTextChanged, which hides the icon again.
				setText("");
			}
		}
		// The event is still passed on, so normal cursor and focus handling continues.
		return super.onTouchEvent(event);
	}

	protected void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// The left, top and bottom drawables are passed back unchanged.
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
	}
}
