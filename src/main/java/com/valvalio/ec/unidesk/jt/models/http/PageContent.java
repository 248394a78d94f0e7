/*
 * One page of the layout: its id, style type and RoleInfo list, plus the CategoryContent list
 * beneath it.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import com.valvalio.ec.unidesk.jt.models.desktop.RoleInfo;

import java.util.List;

/**
 * 页面内容
 */
public class PageContent {

	public List<CategoryContent> categoryList;
	public long pId;
	public String styleType;
	public List<RoleInfo> roleInfos;

}
