/*
 * Request body for adding a category; for iosLocation, row 2 and col 1 give "2,1".
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

/**
 * 新增分类参数
 */
public class AddCategory {

	public String categoryName;
	/** "row,col" */
	public String iosLocation;
	public int sortNum;

	public AddCategory(String categoryName, String iosLocation, int sortNum) {
		this.categoryName = categoryName;
		this.iosLocation = iosLocation;
		this.sortNum = sortNum;
	}

}
