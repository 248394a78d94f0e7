/*
 * Groups three coordinate readings, and any of them may stay null.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

/**
 * 定位结果: HX 原始坐标, DQ 转换后的坐标, BD 百度坐标
 */
public class CoordinateJson {

	public CoordinateInfo HX;
	public CoordinateInfo DQ;
	public CoordinateInfo BD;

}
