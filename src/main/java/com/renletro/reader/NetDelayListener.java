package com.renletro.reader;

public interface NetDelayListener {
	/**
	 * @param delay 与服务器首个往返的毫秒数，-1 表示未连上
	 */
	void onNetDelayChange(long delay);
}
