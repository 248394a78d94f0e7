/*
 * Pairs a user name with an area code; it declares only a two-argument constructor, so Java
 * supplies no no-argument one.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class UserArea {

	public String userName;
	public String areaCode;

	public UserArea(String userName, String areaCode) {
		super();
		this.userName = userName;
		this.areaCode = areaCode;
	}

}
