/*
 * Stand-in for the POS terminal SDK's com.pos.sdk.utils.PosByteArray (the vendor's out-parameter
 * holder for byte results). Only the members the project calls.
 */
package com.pos.sdk.utils;

public class PosByteArray {
	public byte[] buffer;
}
