/*
 * Gson target for the gateway's resultParam object; absent fields stay null.
 */
package com.valvalio.ec.unidesk.jt.net;

/**
 * 网关应答的 resultParam: resultCode "0" 为成功, result 为业务结果的JSON文本
 */
public class ResultStr {

	public String resultCode;

	public String result;

}
