/*
 * Owns one RFCOMM socket and its streams. State moves through 0 (closed), 2 (connecting) and 3
 * (connected), and each change is reported to the listener. Both send methods are synchronized and
 * go through exchange, which runs only in state 3. It drops stale input, writes the frame, reads a
 * 4-byte head and then LEN + 1 more bytes under one 5-second deadline, and checks the CRC. An
 * IOException during an exchange closes the connection.
 */
package com.renletro.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.renletro.protocol.Apdu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 蓝牙读卡器连接（SPP）。收发的帧：HEAD(AA 55) | LEN(2, 大端) | BODY(LEN) | CRC，CRC 为 BODY 各字节的异或。
 * send_cmd_to_reader(cmd) 以 cmd 为 BODY 发出，返回应答帧去掉 CRC 后的部分（BODY 从第 4 字节开始）；
 * transmit(apdu) 发出 apdu.toBytes()（BODY = CMD STATE DATA），应答按同样的格式还原为 Apdu。
 * 空 BODY 的帧让读卡器复位并报告自身信息（BODY 前 4 字节为 ASCII 序列号）。
 */
public class ReaderConnection {

	private static final String TAG = "ReaderConnection";
	static final byte[] HEAD = Apdu.DEFAULT_HEAD;
	static final int TIME_OUT = 5000;
	/**
	 * A reply announcing a longer body is rejected before any buffer is allocated.
	 */
	static final int MAX_BODY = 8192;

	private final StateListener stateListener;
	private volatile int state = 0;
	private BluetoothSocket socket;
	private InputStream input;
	private OutputStream output;

	public ReaderConnection(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * @return 0 成功，-1 设备不支持蓝牙，-2 连接失败
	 */
	public int connect(String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return -1;
		}
		adapter.cancelDiscovery();
		// The listener sees 2 here, then 3 on success or 0 through close on failure.
		setState(2);
		try {
			BluetoothDevice device = adapter.getRemoteDevice(mac);
			socket = device.createInsecureRfcommSocketToServiceRecord(ReaderDriver.serviceUuid);
			socket.connect();
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (Exception e) {
			Log.e(TAG, "connect failed", e);
			close();
			return -2;
		}
		setState(3);
		return 0;
	}

	public int getState() {
		return state;
	}

	public synchronized byte[] send_cmd_to_reader(byte[] cmd) {
		byte[] reply = exchange(wrap(cmd));
		// Keeps the head and LEN but drops the trailing CRC; body() then strips the first four
		// bytes.
		return reply == null ? null : Arrays.copyOf(reply, reply.length - 1);
	}

	public synchronized Apdu transmit(Apdu apdu) {
		return Apdu.parse(exchange(apdu.toBytes()));
	}

	public void close() {
		try {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
		input = null;
		output = null;
		socket = null;
		// Skips a repeat notification when the connection is already closed.
		if (state != 0) {
			setState(0);
		}
	}

	/**
	 * 发一帧并收回完整的应答帧（含 CRC）；超时、校验错或断开时返回 null，断开时同时关闭连接
	 */
	private byte[] exchange(byte[] frame) {
		if (state != 3 || output == null) {
			return null;
		}
		try {
			// Discards leftover bytes so a late reply to an earlier request is not read as this
			// one's.
			while (input.available() > 0) {
				input.skip(input.available());
			}
			output.write(frame);
			output.flush();
			long deadline = System.currentTimeMillis() + TIME_OUT;
			byte[] head = new byte[4];
			if (!readFully(head, 0, 4, deadline) || head[0] != HEAD[0] || head[1] != HEAD[1]) {
				return null;
			}
			// Example: head AA 55 00 03 means three body bytes, so LEN + 1 = 4 more bytes are read
			// and the reply is 8 bytes.
			int len = ((head[2] & 0xff) << 8) + (head[3] & 0xff);
			if (len > MAX_BODY) {
				return null;
			}
			byte[] reply = new byte[4 + len + 1];
			System.arraycopy(head, 0, reply, 0, 4);
			if (!readFully(reply, 4, len + 1, deadline)) {
				return null;
			}
			return checkCrc(reply) ? reply : null;
		} catch (IOException e) {
			Log.e(TAG, "exchange failed", e);
			close();
			return null;
		}
	}

	private boolean readFully(byte[] buf, int off, int len, long deadline) throws IOException {
		int got = 0;
		while (got < len) {
			if (input.available() > 0) {
				// Reads only when bytes are buffered, so waiting happens by sleeping and the
				// deadline holds.
				int n = input.read(buf, off + got, len - got);
				if (n < 0) {
					throw new IOException("连接已断开");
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

	private void setState(int state) {
		this.state = state;
		if (stateListener != null) {
			stateListener.stateChanged(state);
		}
	}

	/**
	 * 以 body 组一帧
	 */
	static byte[] wrap(byte[] body) {
		byte[] frame = new byte[4 + body.length + 1];
		frame[0] = HEAD[0];
		frame[1] = HEAD[1];
		frame[2] = (byte) ((body.length >> 8) & 0xff);
		frame[3] = (byte) (body.length & 0xff);
		System.arraycopy(body, 0, frame, 4, body.length);
		// The CRC covers the body only: body 01 02 gives the frame AA 55 00 02 01 02 03.
		frame[frame.length - 1] = Apdu.xor(body, 0, body.length);
		return frame;
	}

	static boolean checkCrc(byte[] frame) {
		// frame.length - 5 is the body length, leaving out the head, LEN and CRC.
		return Apdu.xor(frame, 4, frame.length - 5) == frame[frame.length - 1];
	}

	/**
	 * send_cmd_to_reader 返回值中的 BODY；null 仍为 null
	 */
	static byte[] body(byte[] reply) {
		return reply == null ? null : Arrays.copyOfRange(reply, 4, reply.length);
	}
}
