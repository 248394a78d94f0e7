/*
 * Decodes the fixed-layout ID card text block into a map of named strings, turning the gender code
 * into a word and the nation code into a name from the table.
 */
package com.renletro.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 身份证文字信息（256 字节，UTF-16LE，各项以空格补足）解析。
 * 偏移/长度：姓名 0/30，性别 30/2，民族 32/4，出生 36/16，住址 52/70，号码 122/36，
 * 签发机关 158/30，有效期起 188/16，有效期止 204/16。
 */
public class IdCardParser {

	/**
	 * Position n-1 holds the nation with code n.
	 */
	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
			"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
			"佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
			"达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
			"塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
			"独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	/**
	 * @param items 结果写入的表，为 null 时新建
	 */
	public static Map<String, String> parse(byte[] text, Map<String, String> items) {
		if (items == null) {
			items = new HashMap<String, String>();
		}
		items.put("ID_NAME", field(text, 0, 30));
		String gender = field(text, 30, 2);
		// Codes other than "1" and "2", including an empty field, give "未知".
		items.put("ID_GENDER_NAME", "1".equals(gender) ? "男" : ("2".equals(gender) ? "女" : "未知"));
		items.put("ID_NATION_NAME", nationName(field(text, 32, 4)));
		items.put("ID_BIRTHDAY", field(text, 36, 16));
		items.put("ID_ADDRESS", field(text, 52, 70));
		items.put("ID_NUMBER", field(text, 122, 36));
		items.put("ID_ASSIGN_ORG", field(text, 158, 30));
		items.put("ID_VALID_FROM", field(text, 188, 16));
		items.put("ID_VALID_TO", field(text, 204, 16));
		return items;
	}

	private static String field(byte[] text, int off, int len) {
		try {
			// Offsets and lengths are in bytes, so 30 bytes hold 15 UTF-16 characters, and trim()
			// removes the padding spaces; a text shorter than the field end makes this throw
			// IndexOutOfBoundsException.
			return new String(text, off, len, "UTF-16LE").trim();
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String nationName(String code) {
		try {
			// Leading zeros are accepted, so "01" gives "汉族"; a non-number or a code outside 1..56
			// gives "其他".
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
