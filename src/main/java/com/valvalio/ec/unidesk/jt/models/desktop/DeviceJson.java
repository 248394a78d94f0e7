/*
 * Wrapper that nests one DeviceInfo under the device_info field name.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class DeviceJson {
	public DeviceInfo device_info;
}
