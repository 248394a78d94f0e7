/*
 * Supplies a wheel with region rows by keeping its own copy of the regions and writing each
 * region's name into the name TextView of the row the base class builds from area_item. The row at
 * mCurrentItemIndex is drawn black and every other row grey. updateItems moves that index and then
 * calls notifyDataChangedEvent.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter.wheel;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.desktop.CommonRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * 地市的wheel集合
 */
public class WheelAdapter extends AbstractWheelTextAdapter {

	private List<CommonRegion> mDatas = new ArrayList<CommonRegion>();
	private int mCurrentItemIndex = 0;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the current context
	 * @param items
	 *            the items
	 */
	public WheelAdapter(Context context, List<CommonRegion> items) {
		super(context, R.layout.area_item, 0);
		// addAll copies the entries, so later changes to the caller's list are not seen here.
		mDatas.addAll(items);
	}

	/**
	 * The index is not range-checked; a value matching no row, such as -1, leaves every row grey.
	 */
	public void updateItems(int mCurrentItemIndex) {
		this.mCurrentItemIndex = mCurrentItemIndex;
		notifyDataChangedEvent();
	}

	/**
	 * Returns the internal list itself, so edits to it change what the wheel shows.
	 */
	public List<CommonRegion> getData() {
		return mDatas;
	}

	public CommonRegion getData(int index) {
		// An out-of-range index gives null instead of throwing.
		if (index >= 0 && index < mDatas.size()) {
			return mDatas.get(index);
		}
		return null;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = super.getItem(index, cachedView, parent);
		// Unlike getData(int), this lookup is unguarded and throws for an index outside 0..size-1.
		CommonRegion region = mDatas.get(index);
		TextView tempView = (TextView) view.findViewById(R.id.name);
		if (index == mCurrentItemIndex) {
			tempView.setText(Html.fromHtml("<font color='#000000'>" + region.regionName + "</font>"));
		} else {
			tempView.setText(Html.fromHtml("<font color='#999999'>" + region.regionName + "</font>"));
		}
		return view;
	}

	@Override
	public int getItemsCount() {
		return mDatas.size();
	}

	@Override
	protected CharSequence getItemText(int index) {
		return mDatas.get(index).regionName;
	}
}
