/*
 * Reply with the sucess flag and a list of CallbackContent categories.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

public class GetCallbackCategoryResult {
	public boolean sucess;
	public List<CallbackContent> resultObj;
}
