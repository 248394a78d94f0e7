package com.Evtator.iDRBtLib;

public class iDRBtDev {

	static {
		// The static block loads the native library when the class is initialized, so dewlt fails
		// at link time if it is absent.
		System.loadLibrary("dewlt-jni");
	}
	
	/**
	 * Native entry point of the dewlt-jni library.
	 */
	public native static int dewlt(byte[] opt, byte[] outputData);

}
