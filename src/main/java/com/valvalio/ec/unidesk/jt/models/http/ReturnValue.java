/*
 * One public string field and nothing else, making it the smallest reply bean here.
 */
package com.valvalio.ec.unidesk.jt.models.http;

/**
 * 各种带有returnValue字段的json，可以直接封装到这个bean里
 */
public class ReturnValue {
	public String returnValue;
}
