/*
 * Drives an ID card reader over a Bluetooth RFCOMM socket. connectBt opens the socket and sends a
 * self-check command. Only when the check passes does it register a receiver that reports ACL
 * connect and disconnect events for that address through IClientCallBack. readCert sends the find,
 * select and read commands in order, each through transceive. transceive writes one command frame
 * and returns a complete reply whose header, length and checksum it has verified. Any failed step
 * gives resultFlag -1 and a message. closeSocket nulls the streams, so every later transceive
 * returns null until the next successful connect.
 */
package com.yast.yadrly001;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 银安蓝牙读卡器客户端（SPP）。
 * 帧格式：命令 AA AA AA 96 69 | LEN(2, 大端) | CMD PARA | CHK，
 * 应答 AA AA AA 96 69 | LEN(2, 大端) | SW1 SW2 SW3 | 数据 | CHK；
 * LEN 计 LEN 之后到 CHK（含）的字节数，CHK 为 LEN 起到数据末尾的异或。
 * 读证：寻卡 20 01（SW3 0x9F），选卡 20 02（0x90），读文字和照片 30 01（0x90，
 * 数据 = 文字长度(2) | 照片长度(2) | 文字 | 照片）。resultContent 为"文字+照片"的 Base64（NO_WRAP），交服务器解码。
 */
public class BtReaderClient {

	private static final String TAG = "YADRBtReaderClient";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final byte[] HEAD = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 };
	private static final byte SW_OK = (byte) 0x90;
	private static final byte SW_FIND_OK = (byte) 0x9F;
	private static final int TIME_OUT = 3000;   // 每条命令等待应答的毫秒数
	/**
	 * Upper bound on a whole reply frame, so a corrupt LEN value cannot make transceive allocate
	 * more than 4096 bytes.
	 */
	private static final int MAX_FRAME = 4096;

	private Context mContext;
	private IClientCallBack mCallBack;
	private BluetoothSocket mSocket;
	private InputStream mInStream;
	private OutputStream mOutStream;
	/**
	 * Holds the address of the last connect attempt. The receiver ignores events for any other
	 * device.
	 */
	private String mAddress = "";
	private boolean mReceiverRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null || !mAddress.equals(device.getAddress()) || mCallBack == null) {
				return;
			}
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
				mCallBack.onBtState(true);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
				mCallBack.onBtState(false);
			}
		}
	};

	public BtReaderClient(Context context) {
		mContext = context;
	}

	public void setCallBack(IClientCallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * 建立连接并做设备自检（11 FF），自检通过才算连接成功
	 */
	public boolean connectBt(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		adapter.cancelDiscovery();
		mAddress = address;
		try {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			mSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		} catch (Exception e) {
			Log.e(TAG, "connect failed", e);
			closeSocket();
			return false;
		}
		byte[] reply = transceive((byte) 0x11, (byte) 0xFF);
		// Index 9 is SW3, after the 5 head bytes, the 2 LEN bytes, SW1 and SW2. transceive only
		// returns replies with LEN of at least 4, so the reply always has at least 11 bytes.
		if (reply == null || reply[9] != SW_OK) {
			Log.e(TAG, "reader check failed");
			closeSocket();
			return false;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// The receiver is registered only after the self-check passes. disconnectBt unregisters it
		// only when the flag is set.
		mContext.registerReceiver(mReceiver, filter);
		mReceiverRegistered = true;
		return true;
	}

	public void disconnectBt() {
		closeSocket();
		if (mReceiverRegistered) {
			mReceiverRegistered = false;
			mContext.unregisterReceiver(mReceiver);
		}
		if (mCallBack != null) {
			mCallBack.onBtState(false);
		}
	}

	public Map readCert() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("mac", mAddress);
		byte[] reply = transceive((byte) 0x20, (byte) 0x01);
		if (reply == null || reply[9] != SW_FIND_OK) {
			return fail(result, "未找到身份证");
		}
		reply = transceive((byte) 0x20, (byte) 0x02);
		if (reply == null || reply[9] != SW_OK) {
			return fail(result, "选卡失败");
		}
		reply = transceive((byte) 0x30, (byte) 0x01);
		if (reply == null || reply[9] != SW_OK) {
			return fail(result, "读身份证失败");
		}
		// LEN counts SW1 to SW3, the data and CHK, so subtracting 4 leaves the data length. For
		// example, LEN 1296 gives 1292 data bytes. With text length 256 and photo length 1024, the
		// check 4 + 1280 <= 1292 passes.
		int dataLen = (((reply[5] & 0xff) << 8) + (reply[6] & 0xff)) - 4;
		int textLen = ((reply[10] & 0xff) << 8) + (reply[11] & 0xff);
		int photoLen = ((reply[12] & 0xff) << 8) + (reply[13] & 0xff);
		if (dataLen < 4 + textLen + photoLen) {
			return fail(result, "身份证数据长度错误");
		}
		byte[] card = new byte[textLen + photoLen];
		// The text block starts at 14, after the 2-byte text length at 10 and the 2-byte photo
		// length at 12. The check above keeps the copy within the data.
		System.arraycopy(reply, 14, card, 0, card.length);
		result.put("resultFlag", 0);
		result.put("errorMsg", "读身份证成功");
		result.put("resultContent", Base64.encodeToString(card, Base64.NO_WRAP));
		return result;
	}

	private Map fail(Map<String, Object> result, String msg) {
		result.put("resultFlag", -1);
		result.put("errorMsg", msg);
		result.put("resultContent", "");
		return result;
	}

	/**
	 * 发一条命令并取回完整的应答帧；头、长度或校验不对、超时、断开时返回 null
	 */
	private synchronized byte[] transceive(byte cmd, byte para) {
		if (mOutStream == null || mInStream == null) {
			return null;
		}
		// LEN 0x0003 counts CMD, PARA and CHK. The checksum is the XOR of the LEN bytes, CMD and
		// PARA; for the self-check 11 FF it is 00^03^11^FF = ED.
		byte[] frame = new byte[] { HEAD[0], HEAD[1], HEAD[2], HEAD[3], HEAD[4], 0x00, 0x03, cmd, para, 0 };
		frame[9] = (byte) (frame[5] ^ frame[6] ^ frame[7] ^ frame[8]);
		try {
			// Discards leftover bytes from earlier traffic, so the reply read below belongs to
			// this command.
			while (mInStream.available() > 0) {
				mInStream.skip(mInStream.available());
			}
			mOutStream.write(frame);
			mOutStream.flush();
			// A single deadline covers both the header read and the body read.
			long deadline = System.currentTimeMillis() + TIME_OUT;
			byte[] head = new byte[7];
			if (!readFully(head, 0, head.length, deadline)) {
				return null;
			}
			for (int i = 0; i < HEAD.length; i++) {
				if (head[i] != HEAD[i]) {
					return null;
				}
			}
			int len = ((head[5] & 0xff) << 8) + (head[6] & 0xff);
			if (len < 4 || len + 7 > MAX_FRAME) {
				return null;
			}
			byte[] reply = new byte[len + 7];
			System.arraycopy(head, 0, reply, 0, head.length);
			if (!readFully(reply, head.length, len, deadline)) {
				return null;
			}
			byte chk = 0;
			// XORing from LEN through CHK gives 0 only when CHK equals the XOR of the bytes before
			// it.
			for (int i = 5; i < reply.length; i++) {
				chk ^= reply[i];
			}
			return chk == 0 ? reply : null;
		} catch (IOException e) {
			Log.e(TAG, "transceive failed", e);
			return null;
		}
	}

	private boolean readFully(byte[] buf, int off, int len, long deadline) throws IOException {
		int got = 0;
		while (got < len) {
			// Polls available() instead of blocking in read, so the deadline can end the wait. It
			// sleeps 10 ms between polls.
			if (mInStream.available() > 0) {
				int n = mInStream.read(buf, off + got, len - got);
				if (n < 0) {
					return false;
				}
				got += n;
			} else if (System.currentTimeMillis() >= deadline) {
				return false;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return true;
	}

	private void closeSocket() {
		try {
			if (mInStream != null) {
				mInStream.close();
			}
			if (mOutStream != null) {
				mOutStream.close();
			}
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
		// The fields are nulled even when a close fails, so the client always looks disconnected
		// afterwards.
		mInStream = null;
		mOutStream = null;
		mSocket = null;
	}
}
