/*
 * One position as three strings; longitude comes before latitude in both the fields and the
 * constructor.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

/**
 * 一个坐标: 经度, 纬度, 地址
 */
public class CoordinateInfo {

	public String lon;
	public String lat;
	public String addr;

	public CoordinateInfo(String lon, String lat, String addr) {
		this.lon = lon;
		this.lat = lat;
		this.addr = addr;
	}

}
