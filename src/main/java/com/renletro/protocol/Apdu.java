/*
 * Mutable builder for one frame. Setters chain, and each alias (setHeader, setParameter,
 * setChecksum) writes the same field as its partner. toBytes lays the fields out with the length
 * computed from the data, and parse reverses it for a 2-byte head. xor computes the checksum that
 * callers pass to setCrc.
 */
package com.renletro.protocol;

/**
 * 读卡器与服务器共用的帧：HEAD(2) | LEN(2, 大端) | CMD | STATE | DATA | CRC，
 * LEN = 2 + DATA 长度（即 CMD、STATE 与 DATA 的字节数）。
 * CRC 由调用方给出；发往读卡器的帧取 CMD、STATE、DATA 各字节的异或。
 */
public class Apdu {

	public static final byte[] DEFAULT_HEAD = { (byte) 0xAA, 0x55 };

	private byte[] head = DEFAULT_HEAD;
	private byte command;
	private byte state;
	private byte[] data = new byte[0];
	private byte crc;

	public Apdu setHead(byte[] head) {
		this.head = head;
		return this;
	}

	public Apdu setHeader(byte[] header) {
		return setHead(header);
	}

	public Apdu setCommand(byte command) {
		this.command = command;
		return this;
	}

	public byte getCommand() {
		return command;
	}

	public Apdu setState(byte state) {
		this.state = state;
		return this;
	}

	public Apdu setParameter(byte parameter) {
		return setState(parameter);
	}

	/**
	 * STATE 字节（有符号），如 0xF4 为 -12
	 */
	public int getStatus() {
		return state;
	}

	public Apdu setCrc(byte crc) {
		this.crc = crc;
		return this;
	}

	public Apdu setChecksum(byte checksum) {
		return setCrc(checksum);
	}

	public byte getCrc() {
		return crc;
	}

	public Apdu setData(byte[] data) {
		this.data = data == null ? new byte[0] : data;
		return this;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] toBytes() {
		int len = 2 + data.length;
		// Layout is head, two length bytes, CMD, STATE, data, CRC. With the default head and 3
		// data bytes, LEN is 5 and the frame is 10 bytes.
		byte[] out = new byte[head.length + 2 + len + 1];
		System.arraycopy(head, 0, out, 0, head.length);
		int pos = head.length;
		out[pos++] = (byte) ((len >> 8) & 0xff);
		out[pos++] = (byte) (len & 0xff);
		out[pos++] = command;
		out[pos++] = state;
		System.arraycopy(data, 0, out, pos, data.length);
		pos += data.length;
		out[pos] = crc;
		return out;
	}

	/**
	 * 由完整的帧（含 2 字节头与末尾 CRC）还原；长度不符时返回 null
	 */
	public static Apdu parse(byte[] frame) {
		// Seven bytes is the smallest frame: head 2, LEN 2, CMD, STATE and CRC.
		if (frame == null || frame.length < 7) {
			return null;
		}
		int len = ((frame[2] & 0xff) << 8) + (frame[3] & 0xff);
		// Assumes a 2-byte head, so the frame must be exactly LEN + 5 bytes long. The CRC is
		// copied, not checked.
		if (len < 2 || frame.length != len + 5) {
			return null;
		}
		byte[] data = new byte[len - 2];
		System.arraycopy(frame, 6, data, 0, data.length);
		return new Apdu().setHead(new byte[] { frame[0], frame[1] }).setCommand(frame[4]).setState(frame[5])
				.setData(data).setCrc(frame[frame.length - 1]);
	}

	/**
	 * 各字节的异或
	 */
	public static byte xor(byte[] data, int off, int len) {
		byte x = 0;
		for (int i = 0; i < len; i++) {
			x ^= data[off + i];
		}
		return x;
	}
}
