/*
 * Task list reply; totalCount is a string and taskList holds TaskEle rows.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

public class QueryTaskListResult {

	public String resultCode;

	public String resultMessage;

	public List<TaskEle> taskList;

	public String totalCount;

}
