/*
 * Task count reply with code, message and count all held as strings.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class WeAgentTaskNum {

	public String resultCode;

	public String resultMsg;

	public String taskCount;
}
