/*
 * Lazily creates one hub and, on first request, one CardDevice around PosCardManager.getDefault().
 * Both accessors are synchronized, so concurrent callers share the same instances. findCard starts
 * a worker thread that retries resetCard every 200 ms until it succeeds, the timeout passes,
 * stopFindCard is called, or a newer findCard takes over. The outcome is reported on the callback
 * from that worker thread.
 */
package com.renletro.n;

import android.util.Log;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.l.ResultCallback;

/**
 * POS 终端设备入口：非接卡设备建立在 POS SDK 的 PosCardManager 之上。
 */
public class PosDeviceHub {

	private static PosDeviceHub instance;
	private CardDevice cardDevice;

	public static synchronized PosDeviceHub getInstance() {
		if (instance == null) {
			instance = new PosDeviceHub();
		}
		return instance;
	}

	public synchronized CardDevice getCardDevice() {
		if (cardDevice == null) {
			cardDevice = new CardDevice(PosCardManager.getDefault());
		}
		return cardDevice;
	}

	/**
	 * 非接卡设备
	 */
	public static class CardDevice {
		private static final String TAG = "PosCardDevice";
		private static final int POLL_INTERVAL = 200;

		private final PosCardManager manager;
		private volatile boolean finding = false;
		/**
		 * Bumped by each findCard. A search thread runs only while its own number is current, so a
		 * newer call ends the older search, which then reports "stopped".
		 */
		private volatile int generation = 0;

		CardDevice(PosCardManager manager) {
			this.manager = manager;
		}

		/**
		 * 在 timeout 毫秒内反复给场内卡片上电复位，成功回调 onSuccess(0)，超时或停止回调 onError
		 */
		public void findCard(final int timeout, final ResultCallback callback) {
			final int gen = ++generation;
			finding = true;
			new Thread() {
				@Override
				public void run() {
					long deadline = System.currentTimeMillis() + timeout;
					while (finding && gen == generation) {
						if (manager.resetCard() == 0) {
							finding = false;
							callback.onSuccess(0);
							return;
						}
						if (System.currentTimeMillis() >= deadline) {
							break;
						}
						try {
							Thread.sleep(POLL_INTERVAL);
						} catch (InterruptedException e) {
							break;
						}
					}
					boolean stopped = !finding || gen != generation;
					// A superseded thread leaves finding alone, so it does not cancel the newer
					// search.
					if (gen == generation) {
						finding = false;
					}
					// An interrupt during the sleep is reported as a timeout, because neither stop
					// condition holds.
					Log.d(TAG, stopped ? "find card stopped" : "find card timeout");
					callback.onError(-1, stopped ? "寻卡已停止" : "寻卡超时");
				}
			}.start();
		}

		public void stopFindCard() {
			finding = false;
		}

		/**
		 * 发送一条指令给卡片，返回卡片应答；出错时抛出异常
		 */
		public PosByteArray transceive(byte[] data) throws Exception {
			PosByteArray rspLen = new PosByteArray();
			PosByteArray rsp = new PosByteArray();
			int ret = manager.transmitApduToCard(data, data.length, rspLen, rsp);
			// A nonzero return or an empty response buffer both become an Exception carrying the
			// return code.
			if (ret != 0 || rsp.buffer == null) {
				throw new Exception("卡片无应答:" + ret);
			}
			return rsp;
		}
	}
}
