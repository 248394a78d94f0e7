/*
 * Group entry for adopting recommended tiles; the constructor fills the ids and names, but
 * funcTmpInstList stays null until it is assigned.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

import java.util.List;

/**
 * 采纳推荐磁贴时的分组参数
 */
public class ArrGroupParam {

	public long categoryId;
	public String categoryName;
	public long groupId;
	public long instId;
	public String groupName;
	public List<FuncTmpInst> funcTmpInstList;

	public ArrGroupParam(long categoryId, String categoryName, long groupId, long instId, String groupName) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.groupId = groupId;
		this.instId = instId;
		this.groupName = groupName;
	}

}
