/*
 * Read-only holder of identity-card fields. It has no setters or constructor, so values can only
 * arrive by reflective deserialization into the private fields, and any key the source lacks
 * leaves its field null.
 */
package com.valvalio.ec.unidesk.jt.tool;

/**
 * 身份证信息（由 id_info JSON 经 Gson 解析得到）
 * gender：1 男，2 女；identityPic：Base64 照片
 */
public class IdCardInfo {
	private String partyName;
	private String gender;
	private String nation;
	private String bornDay;
	private String certAddress;
	private String certNumber;
	private String certOrg;
	private String effDate;
	/**
	 * Both validity dates are kept as the raw strings received, and nothing here parses them or
	 * checks their order.
	 */
	private String expDate;
	private String identityPic;

	public String getPartyName() {
		return partyName;
	}

	public String getGender() {
		return gender;
	}

	public String getNation() {
		return nation;
	}

	public String getBornDay() {
		return bornDay;
	}

	public String getCertAddress() {
		return certAddress;
	}

	public String getCertNumber() {
		return certNumber;
	}

	public String getCertOrg() {
		return certOrg;
	}

	public String getEffDate() {
		return effDate;
	}

	public String getExpDate() {
		return expDate;
	}

	public String getIdentityPic() {
		return identityPic;
	}
}
