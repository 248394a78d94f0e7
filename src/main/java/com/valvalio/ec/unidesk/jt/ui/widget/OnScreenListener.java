package com.valvalio.ec.unidesk.jt.ui.widget;

/**
 * 分屏容器(分组磁贴、模板页)切换到某一屏时的回调
 */
public interface OnScreenListener {

	/**
	 * @param screen
	 *            当前屏序号, 从0开始
	 */
	public void onScreenChanged(int screen);

}
