/*
 * Reply bean with the sucess flag and an AddResultObj in resultObj.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class AddPostsResult {

	public boolean sucess;
	public AddResultObj resultObj;
}
