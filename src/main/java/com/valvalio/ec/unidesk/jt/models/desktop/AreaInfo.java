/*
 * Mutable holder for an area's name, code and chosen flag, built either empty or with all three
 * fields at once.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class AreaInfo {
	public String areaName;
	public String areaCode;
	public boolean isChoose;
	
	public AreaInfo() {
		
	}
	
	public AreaInfo(String areaName, String areaCode, boolean isChoose) {
		super();
		this.areaName = areaName;
		this.areaCode = areaCode;
		this.isChoose = isChoose;
	}
	
}
