/*
 * Tile instance with nested template and instance-type objects; the four-argument constructor
 * fills only the position fields, leaving names, sizes, locations and the nested objects null.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 磁贴实例; 也用作更新位置的提交参数(instId, groupId, sortNum, categoryId)
 */
public class PostsInst {

	public long instId;
	public String instName;
	public String showSize;
	public String serviceCode;
	public int sortNum;
	public String iosLocation;
	public String androidLocation;
	public long groupId;
	public long categoryId;
	public FuncTmp funcTmp;
	public DesktopInstType desktopInstType;

	public PostsInst() {
	}

	public PostsInst(long instId, long groupId, int sortNum, long categoryId) {
		this.instId = instId;
		this.groupId = groupId;
		this.sortNum = sortNum;
		this.categoryId = categoryId;
	}

}
