/*
 * String-only bean for identity card fields: holder name, nation, birth day, validity dates,
 * issuer, address, picture and number.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class IdCard_Bean {
	public String partyName;
	public String nation;
	public String bornDay;
	public String effDate;
	public String expDate;
	public String certOrg;
	public String certAddress;
	public String identityPic;
	public String certNumber;

}
