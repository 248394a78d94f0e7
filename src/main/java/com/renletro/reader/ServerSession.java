/*
 * Runs one read session over a socket from ServerAttempt. run() opens it, sends the open frame,
 * then reads server frames in a loop, relaying each card command through the CardChannel and
 * sending the card's answer back. The loop ends on a result, an error frame, an unknown command,
 * an I/O failure or a thread interrupt. The outcome is left in the result, message and netDelay
 * fields for the caller to read after run() returns; openInfo() builds the JSON text sent in the
 * open frame.
 */
package com.renletro.reader;

import com.renletro.protocol.Apdu;
import com.renletro.util.HexUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次云端读卡会话：手机在解码服务器与卡片（经读卡器或 NFC）之间转发指令，直到服务器给出结果。
 * 一条 TCP 连接，双方都发 Apdu 帧（HEAD | LEN | CMD | STATE | DATA | CRC，CRC 不校验）：
 * 手机 → 服务器 CMD 0x01 开启会话，STATE = 读卡方式（1 OTG，2 NFC，3 蓝牙），DATA = UTF-8 JSON
 *   {token, busiSerial, redisIp, signRandom, deviceSn, readerSerial, readerKey}；
 * 服务器 → 手机 CMD 0x02，DATA = 发给卡片（读卡器）的指令；手机 → 服务器 CMD 0x03，DATA = 卡片的应答；
 * 服务器 → 手机 CMD 0x04 结果，STATE 0 为明文、0xF4(-12) 为以账户密钥加密，DATA = 证件数据；
 * 服务器 → 手机 CMD 0x05 失败，STATE = 错误码（正数不再重试），DATA = UTF-8 说明。
 */
public class ServerSession {

	public static final byte CMD_OPEN = 0x01;
	public static final byte CMD_TO_CARD = 0x02;
	public static final byte CMD_FROM_CARD = 0x03;
	public static final byte CMD_RESULT = 0x04;
	public static final byte CMD_ERROR = 0x05;

	/** 读卡器或卡片不应答 */
	public static final int ERR_CARD = -3;
	/** 服务器帧不认识 */
	public static final int ERR_PROTOCOL = -4;

	/**
	 * 与卡片交换一条指令；卡片不应答时返回 null
	 */
	public interface CardChannel {
		byte[] transceive(byte[] command) throws IOException;
	}

	private final ServerAttempt attempt;
	/**
	 * -1 until the first server frame arrives, then the time from just before the open frame was
	 * sent to that arrival.
	 */
	private long netDelay = -1;
	private String message = "";
	private Apdu result;

	public ServerSession(ServerAttempt attempt) {
		this.attempt = attempt;
	}

	/**
	 * @return 0 成功（结果见 getResult），-1 通讯中断，-2 连不上服务器，-3 卡片无应答，-4 协议错误，
	 *         其余为服务器给出的错误码
	 */
	public int run(int readerType, String openInfo, CardChannel channel) {
		Socket socket;
		try {
			socket = attempt.open();
		} catch (IOException e) {
			message = "连接服务器失败:" + attempt.currentServer();
			AppLog.log(message + " " + e.getMessage());
			return -2;
		}
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			long start = System.currentTimeMillis();
			send(out, new Apdu().setCommand(CMD_OPEN).setState((byte) readerType).setData(openInfo.getBytes("UTF-8")));
			// An interrupt is seen only between frames; a blocked socket read still waits up to
			// the 7 second read timeout.
			while (!Thread.currentThread().isInterrupted()) {
				Apdu frame = receive(in);
				if (netDelay < 0) {
					netDelay = System.currentTimeMillis() - start;
				}
				switch (frame.getCommand()) {
				case CMD_TO_CARD:
					byte[] reply = channel.transceive(frame.getData());
					// A null answer ends the session with ERR_CARD without telling the server.
					if (reply == null) {
						message = "读卡器无应答";
						return ERR_CARD;
					}
					send(out, new Apdu().setCommand(CMD_FROM_CARD).setData(reply));
					break;
				case CMD_RESULT:
					result = frame;
					return 0;
				case CMD_ERROR:
					message = new String(frame.getData(), "UTF-8");
					// Status 0 would read as success, so it is mapped to ERR_PROTOCOL; any other
					// code is returned as it is.
					return frame.getStatus() == 0 ? ERR_PROTOCOL : frame.getStatus();
				default:
					message = "服务器指令错误:" + frame.getCommand();
					return ERR_PROTOCOL;
				}
			}
			message = "读卡已中止";
			return -5;
		} catch (IOException e) {
			message = "与服务器通讯中断";
			AppLog.log(message + " " + e.getMessage());
			return -1;
		} finally {
			// Closes the socket on every path after a successful open, including interruption.
			attempt.release();
		}
	}

	public Apdu getResult() {
		return result;
	}

	public long getNetDelay() {
		return netDelay;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * 开启会话时交给服务器的信息
	 */
	public static String openInfo(ManagerInfo info, String readerSerial, byte[] readerKey) {
		// A null reader serial or key becomes an empty string; the key is sent as compact
		// upper-case hex.
		JSONObject obj = new JSONObject();
		try {
			obj.put("token", info.token());
			obj.put("busiSerial", info.busiSerial());
			obj.put("redisIp", info.redisIp());
			obj.put("signRandom", info.signRandom());
			obj.put("deviceSn", info.deviceSn());
			obj.put("readerSerial", readerSerial == null ? "" : readerSerial);
			obj.put("readerKey", readerKey == null ? "" : HexUtil.toHex(readerKey, 0, 0, readerKey.length));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	private static void send(OutputStream out, Apdu apdu) throws IOException {
		out.write(apdu.toBytes());
		out.flush();
	}

	/**
	 * len counts command, state and data but not head, length or CRC: len 5 gives 3 data bytes and
	 * 10 bytes read in all. DataInputStream adds no buffer, so a new wrapper per call loses
	 * nothing, and an early end of stream throws EOFException, which run() reports as -1.
	 */
	private static Apdu receive(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		byte[] head = new byte[2];
		in.readFully(head);
		int len = in.readUnsignedShort();
		if (len < 2) {
			throw new IOException("返回数据长度无效: " + len);
		}
		byte cmd = in.readByte();
		byte state = in.readByte();
		byte[] data = new byte[len - 2];
		in.readFully(data);
		byte crc = in.readByte();
		return new Apdu().setHead(head).setCommand(cmd).setState(state).setData(data).setCrc(crc);
	}
}
