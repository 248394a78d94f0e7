/*
 * Template search reply with the sucess flag and a DeskTopFuncTmp list.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

public class SearchTemplatesResult {
	public boolean sucess;
	public List<DeskTopFuncTmp> resultObj;
}
