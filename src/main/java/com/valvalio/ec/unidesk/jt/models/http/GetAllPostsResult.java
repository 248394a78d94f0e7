/*
 * Full content reply with flags, the page, a ResultState, and the PageContent list at the root of
 * the category tree.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

/**
 * 从服务器获取所有内容的结果
 */
public class GetAllPostsResult {

	public boolean hasNewConfigure;
	public String page;
	public boolean sucess;
	public ResultState resultState;
	public String clientCallbackInfo;
	public List<PageContent> resultObj;
}
