/*
 * Holds a PostsGroup, a PostsInst and a CategoryContent that come back together in one reply.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class AddResultObj {
	public PostsGroup group;
	public PostsInst inst;
	public CategoryContent category;
}
