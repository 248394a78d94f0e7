/*
 * Group level of the content tree: CategoryContent.groupList holds these, and each one holds
 * PostsInst entries in funcTmpInstList.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

/**
 * group
 */
public class PostsGroup {
	public long groupDefaultId;
	public long groupId;
	public long categoryId;
	public String groupName;
	public String groupDesc;
	public int sortNum;
	public String iosLocation;
	public String androidLocation;
	public List<PostsInst> funcTmpInstList;
}
