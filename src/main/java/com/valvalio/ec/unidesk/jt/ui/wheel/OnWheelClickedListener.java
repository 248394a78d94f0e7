package com.valvalio.ec.unidesk.jt.ui.wheel;

/**
 * Wheel clicked listener interface.
 */
public interface OnWheelClickedListener {
    /**
     * 点击事件的回调
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
