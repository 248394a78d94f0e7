/*
 * Holds the standard Serial Port Profile UUID for Bluetooth RFCOMM sockets.
 */
package com.telvetor;

import java.util.UUID;

public class InvsUid {
	/**
	 * 蓝牙串口服务(SPP)
	 */
	public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
