/*
 * A plain drop-down entry with a value, display text, two extra payload fields and a selection
 * flag, all public. The no-arg constructor leaves every field at its default.
 */
package com.valvalio.ec.unidesk.jt.models;

public class DropBoxOption {
	
	public String optionVal;
	public String optionText;
	public Object object;
	public String object2;
	public boolean isSelected;
	
	public DropBoxOption(){
		
	}
	
	public DropBoxOption(String optionVal, String optionText,Object object, String object2){
		this.optionVal=optionVal;
		this.optionText=optionText;
		this.object=object;
		this.object2=object2;
	}
}
