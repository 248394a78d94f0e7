package com.valvalio.ec.unidesk.jt.ui.wheel;

/**
 * wheel view滚动监听，为了改变滚动的不同部分
 */
public interface OnWheelChangedListener {
    
    /**
     * 改变的回调 回调参数是改变的新旧数字
     * @param wheel the wheel view whose state has changed
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
