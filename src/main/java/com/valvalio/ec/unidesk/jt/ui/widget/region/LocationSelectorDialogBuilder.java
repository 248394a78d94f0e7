package com.valvalio.ec.unidesk.jt.ui.widget.region;

/**
 * 省市选择结果的回调定义
 */
public class LocationSelectorDialogBuilder {

	/**
	 * 选择地区后的回调
	 */
	public interface OnSaveLocationLister {
		/**
		 * @param location
		 *            显示的地区名称
		 * @param provinceId
		 *            省份id
		 * @param cityId
		 *            城市id
		 */
		void onSaveLocation(String location, String provinceId, String cityId);
	}
}
