/*
 * One task row in QueryTaskListResult, with every field a string, including times, status, the
 * ready and star flags, and the detail url.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class TaskEle {

	public String sysSourceId;

	public String taskInstanceId;

	public String title;

	public String endTime;

	public String verTime;

	public String status;

	public String isReady;

	public String taskTypeId;

	public String detailUrl;

	public String sysName;

	public String taskTypeName;

	public String starFlag;
}
