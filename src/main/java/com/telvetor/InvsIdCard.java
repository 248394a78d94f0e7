package com.telvetor;

/**
 * 身份证信息：文字项已去掉填充空格，sex 为 "男"/"女"，nation 为民族名称，
 * 日期为 yyyyMMdd（有效期截止可为"长期"），wlt 为照片的原始 wlt 数据。
 */
public class InvsIdCard {
	public String name;
	public String sex;
	public String nation;
	public String birth;
	public String address;
	public String idNo;
	public String police;
	public String start;
	public String end;
	public byte[] wlt;
	public byte[] id;
}
