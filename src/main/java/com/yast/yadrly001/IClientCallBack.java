package com.yast.yadrly001;

/**
 * 蓝牙读卡器连接状态回调
 */
public interface IClientCallBack {
	/**
	 * @param is_connect true 已连接，false 已断开
	 */
	void onBtState(boolean is_connect);
}
