package com.valvalio.ec.unidesk.jt.ui.adapter.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface.
 */
public interface WheelViewAdapter {
    /**
     * 获取指定下标的数据
     * Returns view for specified item
     * @param index the item index
     * @param cachedView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item View
     */
    public View getItem(int index, View cachedView, ViewGroup parent);
    
    /**
     * 获取元素的数量
     * Returns items count
     * @return the items count
     */
    public int getItemsCount();
    
    /**
     * 获取空元件
     * Returns view for empty value
     * @param cachedView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the empty item View
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);
    
    /**
     * 注册一个{@link DataSetObserver}来观察data set的改变
     * Register an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer to be added to the observer list
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * 取消注册一个观察者 
     * Unregister an observer that has previously been registered with this adapter via
     * {@link #registerDataSetObserver}.
     * @param observer the object to unregister
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
