package com.valvalio.ec.unidesk.jt.ui.wheel;

/**
 * Wheel scrolled listener interface.
 */
public interface OnWheelScrollListener {
    
    /**
     * 滚动开始回调
     * @param wheel the wheel view
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 滚动结束的回调
     * @param wheel the wheel view 
     */
    void onScrollingFinished(WheelView wheel);
}
