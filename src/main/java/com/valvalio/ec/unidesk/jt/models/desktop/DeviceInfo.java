/*
 * Device and app details with snake_case field names, all strings, nested under
 * DeviceJson.device_info.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class DeviceInfo {
	public String device_id;
	public String device_model;
	public String app_version;
	public String os_version;
	public String operator_name;
	public String device_brand;
	public String device_type;
}
