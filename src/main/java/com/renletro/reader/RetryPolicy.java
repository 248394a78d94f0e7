package com.renletro.reader;

/**
 * 读卡失败后是否再试
 */
public interface RetryPolicy {
	/**
	 * @param tryCount 即将进行的是第几次尝试
	 */
	boolean tryAgain(int tryCount);
}
