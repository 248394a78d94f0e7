/*
 * Builds wheel item views from a layout resource and writes each item's text into a TextView
 * inside it. Subclasses supply getItemText and the item count. getItem checks the range, inflates
 * a view or reuses the one passed in, finds the TextView via getTextView and sets the text.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 以文字显示元素的 wheel adapter: 元素由布局文件生成, 文字写入其中的 TextView
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {

	protected Context context;
	protected LayoutInflater inflater;

	/** 元素的布局 */
	protected int itemResourceId;
	/** 布局中显示文字的 TextView 的 id, 为 0 时布局本身就是 TextView */
	protected int itemTextResourceId;

	/**
	 * @param context
	 *            the current context
	 * @param itemResource
	 *            the resource ID for a layout file containing a TextView to use when
	 *            instantiating items views
	 * @param itemTextResource
	 *            the resource ID for a text view in the item layout, 0 if the layout is the
	 *            TextView itself
	 */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * 元素显示的文字
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indexes yield null, and WheelView's updateItems leaves such slots empty.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			// Inflating with the parent but attachToRoot false gives the view layout params of the
			// parent's type without adding it to the parent.
			convertView = inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null) {
			CharSequence text = getItemText(index);
			// A null text becomes empty so that a reused view never keeps an earlier item's text.
			textView.setText(text == null ? "" : text);
		}
		return convertView;
	}

	private TextView getTextView(View view, int textResource) {
		// With id 0 the root itself must be a TextView; otherwise null is returned and getItem
		// leaves the view's text untouched.
		if (textResource == 0 && view instanceof TextView) {
			return (TextView) view;
		} else if (textResource != 0) {
			return (TextView) view.findViewById(textResource);
		}
		return null;
	}
}
