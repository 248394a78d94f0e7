/*
 * Builds command frames for the ID card reader and reads fields out of its reply frames.
 * getCmdData() maps a small command number to two command bytes and wraps them with head, length
 * and XOR check. checkHead() and ChkSum() let a caller test a received frame, and
 * IdCardByte2String() cuts the text fields and the photo out of a read reply.
 */
package com.telvetor;

import java.io.UnsupportedEncodingException;

/**
 * 读卡器帧格式（与 GA/T 467 的身份证阅读器通讯帧相同）：
 * 命令帧 AA AA AA 96 69 | LEN(2, 大端) | CMD PARA | 数据 | CHK，
 * 应答帧 AA AA AA 96 69 | LEN(2, 大端) | SW1 SW2 SW3 | 数据 | CHK，
 * LEN 计 LEN 之后到 CHK（含）的字节数，CHK 为 LEN 起到数据末尾各字节的异或，SW3 = 0x90 表示成功。
 * 读证应答的数据区：文字长度(2) | 照片长度(2) | 文字(256) | 照片(wlt)，即文字从帧的第 14 字节开始。
 */
public class InvsUtil {

	private static final byte[] HEAD = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 };

	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
			"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
			"佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
			"达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
			"塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
			"独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	/**
	 * Checks only the first five bytes; an array shorter than five throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean checkHead(byte[] data) {
		for (int i = 0; i < HEAD.length; i++) {
			if (data[i] != HEAD[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 异或校验，包含校验字节在内时结果为 0 表示正确
	 */
	public static int ChkSum(byte[] data, int off, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			// Bytes are sign-extended, but the final mask keeps the low 8 bits, so the result is
			// 0..255.
			sum ^= data[off + i];
		}
		return sum & 0xff;
	}

	/**
	 * 组命令帧；只有 cmd 20（写密钥）带 param 作为数据
	 */
	public static byte[] getCmdData(int cmd, byte[] param) {
		byte[] code;
		switch (cmd) {
		case 4:  code = new byte[] { 0x20, 0x01 }; break;         // 寻卡
		case 5:  code = new byte[] { 0x20, 0x02 }; break;         // 选卡
		case 6:  code = new byte[] { 0x30, 0x01 }; break;         // 读文字和照片
		case 7:  code = new byte[] { (byte) 0xE0, 0x01 }; break;  // 寻卡、选卡并读文字和照片
		case 8:  code = new byte[] { (byte) 0xE0, 0x08 }; break;  // 读电量
		case 15: code = new byte[] { 0x30, 0x03 }; break;         // 读追加住址
		case 16: code = new byte[] { 0x11, (byte) 0xFF }; break;  // 设备自检
		case 17: code = new byte[] { 0x12, (byte) 0xFF }; break;  // 读安全模块号
		case 18: code = new byte[] { (byte) 0xE0, 0x12 }; break;  // 读卡体管理号
		case 20: code = new byte[] { (byte) 0xE0, 0x14 }; break;  // 写密钥
		case 21: code = new byte[] { (byte) 0xE0, 0x15 }; break;  // 取密钥
		case 22: code = new byte[] { (byte) 0xE0, 0x16 }; break;  // 读证，文字以密钥 3DES 加密
		case 23: code = new byte[] { (byte) 0xE0, 0x17 }; break;  // 唤醒
		default:
			return null;
		}
		// Other commands ignore param, and cmd 20 with a null param sends no data.
		byte[] data = (cmd == 20 && param != null) ? param : new byte[0];
		// len covers command bytes, data and check byte: for cmd 4 it is 3 and the frame is AA AA
		// AA 96 69 00 03 20 01 22, the check being 00^03^20^01.
		int len = code.length + data.length + 1;
		byte[] frame = new byte[7 + len];
		System.arraycopy(HEAD, 0, frame, 0, HEAD.length);
		frame[5] = (byte) ((len >> 8) & 0xff);
		frame[6] = (byte) (len & 0xff);
		System.arraycopy(code, 0, frame, 7, code.length);
		System.arraycopy(data, 0, frame, 7 + code.length, data.length);
		// Covers the two length bytes through the last data byte, that is len + 1 bytes from index
		// 5.
		frame[frame.length - 1] = (byte) ChkSum(frame, 5, len + 1);
		return frame;
	}

	/**
	 * 解析读证应答帧
	 */
	public static InvsIdCard IdCardByte2String(byte[] frame) {
		InvsIdCard card = new InvsIdCard();
		// Bytes 10 and 11 follow the head, length and three status bytes and give the big-endian
		// text length; bytes 12 and 13 give the photo length.
		int textLen = ((frame[10] & 0xff) << 8) + (frame[11] & 0xff);
		int wltLen = ((frame[12] & 0xff) << 8) + (frame[13] & 0xff);
		// Text fields use fixed offsets from 14 whatever the text length says; a frame too short
		// for them throws.
		int base = 14;
		card.name = text(frame, base, 30);
		String sexCode = text(frame, base + 30, 2);
		if ("1".equals(sexCode)) {
			card.sex = "男";
		} else if ("2".equals(sexCode)) {
			card.sex = "女";
		} else {
			card.sex = "未知";
		}
		card.nation = nation(text(frame, base + 32, 4));
		card.birth = text(frame, base + 36, 16);
		card.address = text(frame, base + 52, 70);
		card.idNo = text(frame, base + 122, 36);
		card.police = text(frame, base + 158, 30);
		card.start = text(frame, base + 188, 16);
		card.end = text(frame, base + 204, 16);
		// The photo starts after the declared text and is cut to the bytes present: text 256,
		// photo 1024 and frame 1000 give 730 bytes from 270.
		int wltPos = base + textLen;
		wltLen = Math.max(0, Math.min(wltLen, frame.length - wltPos));
		card.wlt = new byte[wltLen];
		System.arraycopy(frame, wltPos, card.wlt, 0, wltLen);
		return card;
	}

	private static String text(byte[] data, int off, int len) {
		try {
			return new String(data, off, len, "UTF-16LE").trim();
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String nation(String code) {
		try {
			int n = Integer.parseInt(code);
			if (n >= 1 && n <= NATIONS.length) {
				return NATIONS[n - 1] + "族";
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return "其他";
	}
}
