/*
 * Packs and unpacks server-channel frames through static methods. The mode-1 header comes from
 * static fields, so its values are shared by every caller in the process and must be set before
 * packing in mode 1. pack fills the caller's buffer and reports the size through outLen[0]. unpack
 * checks framing, length, checksum and mode, then copies out only the data. Both return a status
 * code instead of throwing.
 */
package com.renletro.protocol;

/**
 * 服务器通道的封包：START(0x02) | LEN(2, 大端) | BODY | END(0x03)，LEN = BODY 长度 + 2。
 * BODY = 模式(1) | [模式 1 时的报文头] | 数据 | 校验(模式字节起到数据末尾的异或)。
 * 模式 2 只带数据；模式 1 另带报文头：协议版本、设备类型、加密方式、读卡器类型、命令类型各 1 字节，
 * 读卡器号、终端号、启动数据各为 长度(1) | 内容。报文头各项由 set* 设置，两套名称对应同一组字段。
 */
public class PacketCodec {

	public static final byte START = 0x02;
	public static final byte END = 0x03;

	private static byte protocolVersion;
	private static byte deviceType;
	private static byte encryptMode;
	private static byte readerType;
	private static byte commandType;
	private static byte[] readerId = new byte[0];
	private static byte[] terminalId = new byte[0];
	private static byte[] bootData = new byte[0];

	public static void setProtocolVersion(byte value) { protocolVersion = value; }
	public static void setDeviceType(byte value) { deviceType = value; }
	public static void setEncryptMode(byte value) { encryptMode = value; }
	public static void setReaderType(byte value) { readerType = value; }
	public static void setCommandType(byte value) { commandType = value; }
	public static void setReaderId(byte[] value) { readerId = value; }
	public static void setTerminalId(byte[] value) { terminalId = value; }
	public static void setBootData(byte[] value) { bootData = value; }

	public static void setFileIdHigh(byte value) { setProtocolVersion(value); }
	public static void setFileIdLow(byte value) { setDeviceType(value); }
	public static void setAppIdHigh(byte value) { setEncryptMode(value); }
	public static void setAppIdLow(byte value) { setReaderType(value); }
	public static void setMode(byte value) { setCommandType(value); }
	public static void setDeviceId(byte[] value) { setReaderId(value); }
	public static void setPin(byte[] value) { setTerminalId(value); }
	public static void setAuthData(byte[] value) { setBootData(value); }

	private static byte[] header() {
		// Five single-byte fields, plus one length byte and the contents for each of the three
		// arrays.
		byte[] h = new byte[5 + 3 + readerId.length + terminalId.length + bootData.length];
		int pos = 0;
		h[pos++] = protocolVersion;
		h[pos++] = deviceType;
		h[pos++] = encryptMode;
		h[pos++] = readerType;
		h[pos++] = commandType;
		for (byte[] item : new byte[][] { readerId, terminalId, bootData }) {
			h[pos++] = (byte) item.length;
			System.arraycopy(item, 0, h, pos, item.length);
			pos += item.length;
		}
		return h;
	}

	/**
	 * 封包
	 * @return 0 成功，-3 模式不支持，-4 输出缓冲区不够
	 */
	public static int pack(byte[] in, short inLen, byte[] out, short[] outLen, int mode) {
		byte[] head;
		if (mode == 1) {
			head = header();
		} else if (mode == 2) {
			head = new byte[0];
		} else {
			return -3;
		}
		int bodyLen = 1 + head.length + inLen + 1;
		// Example: mode 2 with inLen 3 gives bodyLen 5, a 9-byte frame and a LEN of 7.
		int total = 1 + 2 + bodyLen + 1;
		// The LEN check keeps the value within the two length bytes.
		if (total > out.length || bodyLen + 2 > 0xFFFF) {
			return -4;
		}
		int pos = 0;
		out[pos++] = START;
		out[pos++] = (byte) (((bodyLen + 2) >> 8) & 0xff);
		out[pos++] = (byte) ((bodyLen + 2) & 0xff);
		int bodyStart = pos;
		out[pos++] = (byte) mode;
		System.arraycopy(head, 0, out, pos, head.length);
		pos += head.length;
		System.arraycopy(in, 0, out, pos, inLen);
		pos += inLen;
		// Checksum over the body so far, from the mode byte to the end of the data.
		out[pos] = Apdu.xor(out, bodyStart, pos - bodyStart);
		pos++;
		out[pos++] = END;
		outLen[0] = (short) pos;
		return 0;
	}

	/**
	 * 拆包，取出数据
	 * @return 0 成功，-1 帧格式错误，-2 校验错误，-3 模式不符，-4 输出缓冲区不够
	 */
	public static int unpack(byte[] in, short inLen, byte[] out, short[] outLen, int mode) {
		// Cleared first, so every failure leaves outLen[0] at 0.
		outLen[0] = 0;
		// Six bytes is the least a frame can have: START, two length bytes, mode, checksum and
		// END.
		if (inLen < 6 || in[0] != START || in[inLen - 1] != END) {
			return -1;
		}
		int len = ((in[1] & 0xff) << 8) + (in[2] & 0xff);
		// LEN is the body length plus 2 and the frame is the body length plus 4, so the frame must
		// be exactly LEN + 2 bytes.
		if (len + 2 != inLen) {
			return -1;
		}
		int bodyStart = 3;
		int bodyLen = len - 2;
		// The XOR over the whole body, checksum included, is 0 exactly when the checksum matches.
		if (Apdu.xor(in, bodyStart, bodyLen) != 0) {
			return -2;
		}
		if (in[bodyStart] != mode) {
			return -3;
		}
		int dataStart = bodyStart + 1;
		if (mode == 1) {
			dataStart += 5;
			// Skips the three length-prefixed fields, stopping early if they would run past the
			// body.
			for (int i = 0; i < 3 && dataStart < bodyStart + bodyLen; i++) {
				dataStart += 1 + (in[dataStart] & 0xff);
			}
		}
		// Data ends just before the checksum: frame 02 00 07 02 AA BB CC xx 03 has inLen 9,
		// bodyLen 5, dataStart 4 and dataLen 3.
		int dataLen = bodyStart + bodyLen - 1 - dataStart;
		if (dataLen < 0) {
			return -1;
		}
		if (dataLen > out.length) {
			return -4;
		}
		System.arraycopy(in, dataStart, out, 0, dataLen);
		outLen[0] = (short) dataLen;
		return 0;
	}
}
