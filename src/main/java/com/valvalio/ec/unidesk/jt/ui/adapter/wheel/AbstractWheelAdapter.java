/*
 * Base for wheel adapters that keeps the observers registered on it (WheelView registers one) and
 * lets subclasses call notifyDataChangedEvent after their data changes. The observer list is
 * created lazily on the first registration.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * wheel adapter 的基类: 管理数据变化的观察者
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {

	private List<DataSetObserver> datasetObservers;

	/**
	 * 默认没有空元素, WheelView 在首尾之外留空白
	 */
	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (datasetObservers == null) {
			datasetObservers = new ArrayList<DataSetObserver>();
		}
		// Duplicates are not filtered out: an observer registered twice is called twice, and each
		// unregister removes one entry.
		datasetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (datasetObservers != null) {
			datasetObservers.remove(observer);
		}
	}

	/**
	 * 通知观察者数据已变化, WheelView 会重建显示的元素
	 */
	protected void notifyDataChangedEvent() {
		if (datasetObservers != null) {
			// The loop iterates over a copy, so an observer may unregister itself during onChanged
			// without breaking the iteration.
			for (DataSetObserver observer : new ArrayList<DataSetObserver>(datasetObservers)) {
				observer.onChanged();
			}
		}
	}
}
