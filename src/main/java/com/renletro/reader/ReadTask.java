/*
 * Runs one read on its own thread. Only when the connection reports state 3 does it build a
 * ServerSession, whose card channel forwards each command to the reader and reduces the reply to
 * its body. A successful result goes to the driver's parser. Result and delay are volatile for the
 * waiting thread, and the finally block wakes every waiter on waitLock on every path.
 */
package com.renletro.reader;

import java.io.IOException;

/**
 * OTG 读卡器的一次读卡会话（见 ServerSession），结束时唤醒等在 waitLock 上的 OtgReaderDriver。
 * 结果：0 成功（证件已交给 OtgReaderDriver.parseIdCard），-8 读卡器未就绪，-6 证件数据解析失败，其余见 ServerSession。
 */
class ReadTask extends Thread {

	private final OtgReaderDriver driver;
	private final ReaderConnection2 connection;
	private final ServerAttempt server;
	/**
	 * Stays -7 if an unchecked exception escapes before a result is set.
	 */
	private volatile int result = -7;
	private volatile long netDelay = -1;

	ReadTask(OtgReaderDriver driver, ReaderConnection2 connection, ServerAttempt server) {
		this.driver = driver;
		this.connection = connection;
		this.server = server;
	}

	@Override
	public void run() {
		try {
			if (connection.getState() != 3) {
				driver.message = "读卡器未连接";
				result = -8;
				return;
			}
			ServerSession session = new ServerSession(server);
			String openInfo = ServerSession.openInfo(driver.managerInfo, driver.readerSerial, driver.bluetoothReader.getKey());
			result = session.run(1, openInfo, new ServerSession.CardChannel() {
				@Override
				public byte[] transceive(byte[] command) throws IOException {
					// A missing reply stays null after body().
					return ReaderConnection.body(connection.send_cmd_to_reader(command));
				}
			});
			netDelay = session.getNetDelay();
			driver.message = session.getMessage();
			if (result == 0) {
				try {
					driver.parseIdCard(session.getResult());
				} catch (RuntimeException e) {
					AppLog.debug("parse id card failed: " + e);
					driver.message = "身份证数据解析失败";
					result = -6;
				}
			}
		} finally {
			synchronized (driver.waitLock) {
				driver.waitLock.notifyAll();
			}
		}
	}

	public long getNetDelay() {
		return netDelay;
	}

	public int getResult() {
		return result;
	}
}
