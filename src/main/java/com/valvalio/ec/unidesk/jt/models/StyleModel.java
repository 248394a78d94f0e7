package com.valvalio.ec.unidesk.jt.models;

/**	user style's class
 */
public class StyleModel {
	
	public String userName;//the user name
	
	public String styleName;//the user style name
	
	public int styleCode;//the user style code
	
	public boolean isChoose;//whether the user style is chosen
	
	/**
	 * styleCode is kept as given, with no range check.
	 */
	public StyleModel(String userName, String styleName,int styleCode, boolean isChoose) {
		this.userName = userName;
		this.styleName = styleName;
		this.styleCode=styleCode;
		this.isChoose = isChoose;
	}

}
