/*
 * Area query reply with a code, a message and a list of UserAreaInfo.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

public class GetAreaResult {
	
	public String resultCode;
	public String resultMsg;
	public List<UserAreaInfo> areaList;

}
