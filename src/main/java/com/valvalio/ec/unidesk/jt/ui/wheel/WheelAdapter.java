package com.valvalio.ec.unidesk.jt.ui.wheel;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {
	/**
	 * 根据下标得到String
	 * 
	 * @param index
	 *            the item index
	 * @return the wheel item String
	 */
	public String getItem(int index);

	/**
	 * 获得元素的数量
	 * 
	 * @return the items count
	 */
	public int getItemsCount();

	/**
	 * 得到String最大长度
	 * 
	 */
	public int getMaximumLength();
}
