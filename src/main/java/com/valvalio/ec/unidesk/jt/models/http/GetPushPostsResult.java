/*
 * Reply with the sucess flag and a single CategoryContent.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class GetPushPostsResult {
	public boolean sucess;
	public CategoryContent resultObj;
}
