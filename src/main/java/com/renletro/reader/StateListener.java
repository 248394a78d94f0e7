package com.renletro.reader;

/**
 * 读卡器状态：0 未连接，2 连接中，3 已连接；4 读卡服务已就绪；5 正在连接服务器，6 已连接服务器
 */
public interface StateListener {
	void stateChanged(int state);
}
