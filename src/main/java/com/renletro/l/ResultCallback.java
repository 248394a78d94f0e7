/*
 * Reports the outcome of a device operation: onError with a code and message, or onSuccess with a
 * code.
 */
package com.renletro.l;

/**
 * POS 设备操作结果回调
 */
public interface ResultCallback {
	void onError(int code, String msg);

	void onSuccess(int code);
}
