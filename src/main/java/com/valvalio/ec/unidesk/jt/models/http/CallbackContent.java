/*
 * Category content with the same scalar fields as CategoryContent but no groupList, so it carries
 * no nested groups.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 回调/类别 content
 */
public class CallbackContent {
	public long categoryDefaultId;
	public long categoryId;
	public String categoryName;
	public String categoryDesc;
	public int sortNum;
	public String iosLocation;
	public String androidLocation;
	
}
