/*
 * Plain holder of public fields for one card's data, plus two formatters that reshape yyyyMMdd
 * date strings.
 */
package com.renletro.icardreader.model;

/**
 * 身份证信息。日期原样为 yyyyMMdd，*Prim 为格式化后的 yyyy.MM.dd；
 * 读卡器未解码（无密钥）时只有 originalStringNotDecode / originalBytesNotDecode。
 */
public class IdentityCardZ {
	public String originalString;
	public byte[] originalBytes;
	public String name;
	public String address;
	public String authority;
	public String birth;
	public String birthPrim;
	public String cardNo;
	public String ethnicity;
	public String period;
	public String periodStart;
	public String periodEnd;
	public String periodPrim;
	public String sex;
	public byte[] avatar;
	public String dn;
	public String UUID;
	public String nfcSignature;
	public String timeTag;
	public String originalStringNotDecode;
	public byte[] originalBytesNotDecode;

	/**
	 * 19900101 -> 1990.01.01；不是 8 位数字时原样返回
	 */
	public String formatBirth(String date) {
		// Only exactly eight digits are reformatted; null, empty or other text passes through
		// unchanged.
		if (date == null || !date.matches("\\d{8}")) {
			return date;
		}
		return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8);
	}

	/**
	 * 有效期：起止日期各自格式化后以 "-" 连接，止日期可为"长期"
	 */
	public String formatPeriod(String start, String end) {
		// Each side is formatted on its own: "20200101" and "20300101" give
		// "2020.01.01-2030.01.01", and a non-date end stays as written.
		return formatBirth(start) + "-" + formatBirth(end);
	}
}
