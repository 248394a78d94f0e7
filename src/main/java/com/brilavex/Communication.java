/*
 * Connects to the device with the given MAC over an insecure RFCOMM socket on the Serial Port
 * Profile UUID. bCcOk becomes true only after the socket and both streams are obtained.
 * SendMessage writes and flushes, ClearBuff drops unread bytes, and ReceiveMessage polls for a
 * fixed byte count under a deadline. Destroy closes and nulls everything, after which SendMessage
 * and ReceiveMessage throw IOException.
 */
package com.brilavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * 蓝牙串口(SPP)通道：构造时建立连接，bCcOk 表示连接可用。
 */
public class Communication {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public boolean bCcOk = false;

	private BluetoothSocket mSocket;
	private InputStream mInStream;
	private OutputStream mOutStream;

	public Communication(String mac) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new IOException("设备不支持蓝牙");
		}
		// Discovery is stopped before connecting, because an ongoing scan slows RFCOMM
		// connections.
		adapter.cancelDiscovery();
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		mSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		try {
			mSocket.connect();
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		} catch (IOException e) {
			// Closes whatever was opened and leaves the fields null before the failure is
			// rethrown.
			Destroy();
			throw e;
		}
		bCcOk = true;
		Log.w("ComShell", "Communication connected: " + mac);
	}

	/**
	 * 关闭连接
	 */
	public void Destroy() {
		bCcOk = false;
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
			e.printStackTrace();
		}
		mInStream = null;
		mOutStream = null;
		mSocket = null;
	}

	/**
	 * 丢弃接收缓冲区里尚未读取的数据
	 */
	public void ClearBuff() {
		try {
			while (mInStream != null && mInStream.available() > 0) {
				// Each pass reads at most what available() reports, so the loop never blocks
				// waiting for more.
				byte[] tmp = new byte[mInStream.available()];
				if (mInStream.read(tmp) < 0) {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void SendMessage(byte[] data, int len) throws IOException {
		if (mOutStream == null) {
			throw new IOException("蓝牙未连接");
		}
		// Sends the first len bytes of data; len must not exceed data.length.
		mOutStream.write(data, 0, len);
		mOutStream.flush();
	}

	/**
	 * 接收 len 字节，最多等待 timeOut 毫秒。
	 * 返回 {"recvData": byte[], "recvBuffLen": 实际收到的字节数}；超时且一个字节都没收到时返回空表。
	 */
	public HashMap<String, Object> ReceiveMessage(int len, int timeOut) throws IOException {
		HashMap<String, Object> hashData = new HashMap<String, Object>();
		if (mInStream == null) {
			throw new IOException("蓝牙未连接");
		}
		byte[] recvData = new byte[len];
		int recvLen = 0;
		// One deadline covers the whole call, not each byte.
		long deadline = System.currentTimeMillis() + timeOut;
		while (recvLen < len) {
			int available = mInStream.available();
			if (available > 0) {
				// Reads only what is already buffered, so a slow sender costs sleeps rather than a
				// blocking read past the deadline.
				int n = mInStream.read(recvData, recvLen, Math.min(available, len - recvLen));
				if (n < 0) {
					throw new IOException("蓝牙连接已断开");
				}
				recvLen += n;
				continue;
			}
			// A deadline with partial data also ends the wait: with len 10 and 6 bytes arrived, it
			// returns recvBuffLen 6 in a 10-byte recvData.
			if (System.currentTimeMillis() >= deadline) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and returns whatever has arrived.
				break;
			}
		}
		if (recvLen == 0) {
			return hashData;
		}
		hashData.put("recvData", recvData);
		hashData.put("recvBuffLen", recvLen);
		return hashData;
	}
}
