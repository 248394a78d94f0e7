/*
 * Category level of the content tree: PageContent lists these, each holds its PostsGroup list, and
 * each group in turn holds PostsInst entries.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

/**
 * 普通category的content
 */
public class CategoryContent {

	public long categoryDefaultId;
	public long categoryId;
	public String categoryName;
	public String categoryDesc;
	public int sortNum;
	public List<PostsGroup> groupList;
	public String iosLocation;
	public String androidLocation;

	/**
	 * Sets only the id, name and order, so groupList and the other fields stay at their defaults.
	 */
	public CategoryContent(long categoryId,String categoryName, int sortNum) {
		super();
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.sortNum = sortNum;
	}

	public CategoryContent() {

	}

}
