/*
 * Drives a USB card reader over bulk endpoints. reconnect() finds and claims the first interface
 * that has both a bulk IN and a bulk OUT endpoint. send_cmd_to_reader() and transceive() each push
 * one frame out and collect one reply through exchange(). The claimed connection, interface and
 * endpoints are shared with close(), which a detach broadcast for the same device also triggers. A
 * reply is two head bytes, a two-byte big-endian body length, the body and one CRC byte. cancel()
 * sets a flag that exchange() checks between reads, and reconnect() clears it.
 */
package com.renletro.reader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.renletro.protocol.Apdu;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * USB(OTG) 读卡器连接：第一个带批量输入、输出端点的 USB 设备。帧格式与 ReaderConnection 相同。
 * 状态由使用者设置（3 为就绪），拔出设备或 close() 后为 0。
 */
public class ReaderConnection2 {

	private static final String TAG = "ReaderConnection2";
	private static final String ACTION_USB_PERMISSION = "com.renletro.reader.USB_PERMISSION";
	/**
	 * Limit for each single bulk read; the whole reply must still arrive within
	 * ReaderConnection.TIME_OUT, so a slow reader gets several 500 ms reads.
	 */
	private static final int CHUNK_TIME_OUT = 500;

	private final Context context;
	private final UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbDeviceConnection usbConnection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointIn;
	private UsbEndpoint endpointOut;
	/**
	 * Written by setState() and close() from any thread, so it is volatile rather than guarded by
	 * the object lock.
	 */
	private volatile int state = 0;
	/**
	 * Set by cancel() without taking the lock, so it can stop an exchange() that is holding it.
	 */
	private volatile boolean cancelled = false;

	private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// Matches by device name, so detaching some other USB device leaves this connection
			// open.
			if (device != null && usbDevice != null && device.getDeviceName().equals(usbDevice.getDeviceName())) {
				Log.d(TAG, "reader detached");
				close();
			}
		}
	};

	public ReaderConnection2(Context context) {
		this.context = context;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The manager holds one receiver at a time, so a later registration through it unregisters
		// this detach receiver.
		ReaderManagerService.getManager().registerReceiver(context, detachReceiver,
				new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	/**
	 * 重新打开读卡器。没有读卡器、未获授权（此时发起授权请求）或打开失败时返回 false
	 */
	public synchronized boolean reconnect() {
		// Starts from a closed state, which also resets state to 0; the cancel flag is cleared
		// only after that so a new exchange can run.
		close();
		cancelled = false;
		if (usbManager == null) {
			return false;
		}
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				UsbEndpoint in = null;
				UsbEndpoint out = null;
				// If an interface lists several bulk endpoints in one direction, the last one
				// listed is kept.
				for (int j = 0; j < intf.getEndpointCount(); j++) {
					UsbEndpoint ep = intf.getEndpoint(j);
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						in = ep;
					} else {
						out = ep;
					}
				}
				if (in == null || out == null) {
					continue;
				}
				// Without permission the system request is raised and false returned; reconnect()
				// has to be called again once permission is granted.
				if (!usbManager.hasPermission(device)) {
					usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
							new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
					return false;
				}
				// A failure to open or claim returns false at once instead of trying further
				// devices.
				UsbDeviceConnection connection = usbManager.openDevice(device);
				if (connection == null) {
					return false;
				}
				// force = true lets the claim detach a kernel driver bound to the interface.
				if (!connection.claimInterface(intf, true)) {
					connection.close();
					return false;
				}
				usbDevice = device;
				usbConnection = connection;
				usbInterface = intf;
				endpointIn = in;
				endpointOut = out;
				return true;
			}
		}
		return false;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	/**
	 * 中止正在进行的收发
	 */
	public void cancel() {
		cancelled = true;
	}

	public synchronized void close() {
		if (usbConnection != null) {
			if (usbInterface != null) {
				usbConnection.releaseInterface(usbInterface);
			}
			usbConnection.close();
		}
		usbConnection = null;
		usbInterface = null;
		endpointIn = null;
		endpointOut = null;
		usbDevice = null;
		state = 0;
	}

	public synchronized byte[] send_cmd_to_reader(byte[] cmd) {
		byte[] reply = exchange(ReaderConnection.wrap(cmd));
		// Drops the trailing CRC byte: a reply with body length 3 is 8 bytes and comes back as 7.
		return reply == null ? null : Arrays.copyOf(reply, reply.length - 1);
	}

	public synchronized Apdu transceive(Apdu apdu) {
		return Apdu.parse(exchange(apdu.toBytes()));
	}

	/**
	 * Returns the whole reply frame with head and CRC, or null when not connected, cancelled, the
	 * write is short, the head is wrong, the body exceeds MAX_BODY, time runs out or the CRC
	 * fails.
	 */
	private byte[] exchange(byte[] frame) {
		if (usbConnection == null || cancelled) {
			return null;
		}
		if (usbConnection.bulkTransfer(endpointOut, frame, frame.length, ReaderConnection.TIME_OUT) != frame.length) {
			return null;
		}
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.max(64, endpointIn.getMaxPacketSize())];
		// need starts at the 4 header bytes and is raised once the length is known; length bytes
		// 00 10 give need = 4 + 16 + 1 = 21.
		int need = 4;
		long deadline = System.currentTimeMillis() + ReaderConnection.TIME_OUT;
		while (received.size() < need) {
			if (cancelled || System.currentTimeMillis() >= deadline) {
				return null;
			}
			int n = usbConnection.bulkTransfer(endpointIn, chunk, chunk.length, CHUNK_TIME_OUT);
			// A read that times out returns zero or less, and the loop tries again until the
			// deadline.
			if (n > 0) {
				received.write(chunk, 0, n);
			}
			// Runs only while need is still 4, so the header is parsed once, as soon as 4 bytes
			// have arrived.
			if (need == 4 && received.size() >= 4) {
				byte[] head = received.toByteArray();
				if (head[0] != ReaderConnection.HEAD[0] || head[1] != ReaderConnection.HEAD[1]) {
					return null;
				}
				int len = ((head[2] & 0xff) << 8) + (head[3] & 0xff);
				if (len > ReaderConnection.MAX_BODY) {
					return null;
				}
				need = 4 + len + 1;
			}
		}
		// Bytes past need in the last packet are cut off before the CRC check.
		byte[] reply = Arrays.copyOf(received.toByteArray(), need);
		return ReaderConnection.checkCrc(reply) ? reply : null;
	}
}
