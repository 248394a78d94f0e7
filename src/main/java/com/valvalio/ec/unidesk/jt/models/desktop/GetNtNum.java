/*
 * Reply bean holding a result code, a message and a count, all as strings.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class GetNtNum {

	public String resultCode;

	public String resultMsg;

	public String count;

}
