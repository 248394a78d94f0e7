/*
 * Reply bean with the sucess flag and the resulting CategoryContent in resultObj.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 添加Category普通content到设备的类别
 */
public class AddCategoryResult {
	public boolean sucess;
	public CategoryContent resultObj;
}
