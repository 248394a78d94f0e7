/*
 * A CardReader that drives an ID card module over the serial port /dev/ttyS1 at 115200 baud
 * through native methods in the serialPortReader library, which is loaded when the class
 * initializes. open must succeed first, because it sets the serialPort that every native command
 * receives. Each wrapper calls its native counterpart and wraps the returned bytes in a new Apdu,
 * treating responses shorter than 7 bytes as unusable. State changes are pushed to the optional
 * StateListener.
 */
package com.renletro.reader.serialport;

import android.content.Context;
import android.nfc.tech.NfcB;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.renletro.reader.CardReader;
import com.renletro.reader.StateListener;
import com.renletro.protocol.Apdu;
import com.renletro.util.HexUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortReader implements CardReader {

	static{
		System.loadLibrary("serialPortReader");
	}

	/**
	 * Holds the last value passed to setState: 3 after a successful open and 0 after close. Before
	 * either call it is the default 0.
	 */
	private int stateCode;
	private SerialPort serialPort = null;
	private InputStream inputStream;
	private OutputStream outputStream;
	private StateListener stateListener;

	private void setState(int state) {
		stateCode = state;
		if (null != stateListener)
			stateListener.stateChanged(state);
	}

	@Override
	public void setStateAdapter(StateListener arg0) {
		stateListener = arg0;
	}


	public int open() {
		int result = 0;
		try {
			// Any failure while opening returns -1 and leaves the state unchanged.
			serialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		setState(3);
		return result;
	}

	@Override
	public int open(String arg0) {

		return 0;
	}


	public int closeId() {

		return 0;
	}

	@Override
	public int close() {
		// Without an open port, close only resets the state to 0 and still returns 0.
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
		setState(0);
		return 0;
	}

	public int state(){
		return stateCode;
	}

	public int resetId() {

		return 0;
	}

	@Override
	public Apdu openId() {

		Apdu result = null;
		try {
			result = new Apdu();

			byte[] respData = openId(serialPort);
			// A null response, or one shorter than 7 bytes, makes openId return null instead of an
			// empty Apdu.
			if(respData != null && respData.length >= 7) {
				result.setData(respData);
				Log.e("SerialPortReader", HexUtil.toHexString(respData, 0, 0, respData.length));
			} else {
				result = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public Apdu cardPowerOn() {

		Apdu result = null;
		try {

			result = new Apdu();

			byte[] respData = cardPowerOn(serialPort);
			// Besides the 7-byte minimum, byte 5 must be zero. A response too short to have index
			// 5 throws, and the catch turns that into null.
			if(respData != null && respData[5] == 0 && respData.length >= 7) {
				result.setData(respData);
				Log.e("SerialPortReader", HexUtil.toHexString(respData, 0, 0, respData.length));
			} else {
				result = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	public Apdu authId(Apdu arg0) {

        Apdu result = null;
        try {
            result = new Apdu();

            byte[] respData = authId(serialPort, arg0.getData());
            // Unlike openId, a short or null response here still returns the new empty Apdu; only
            // an exception, such as a null arg0, yields null.
            if(respData != null && respData.length >= 7) {
                result.setData(respData);
				Log.e("SerialPortReader", HexUtil.toHexString(respData, 0, 0, respData.length));
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
		return result;
	}

	@Override
	public Apdu readInfo(Apdu arg0) {

        Apdu result = null;
        try {
            result = new Apdu();

            byte[] respData = readInfo(serialPort, arg0.getData());
            // Same rule as authId: a short response gives an Apdu with no data set, not null.
            if(respData != null && respData.length >= 7) {
                result.setData(respData);
				Log.e("SerialPortReader", HexUtil.toHexString(respData, 0, 0, respData.length));
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
		return result;
	}

	public Apdu transCmd(int arg0, byte[] arg1) {

		return null;
	}

	@Override
	public Apdu transCmd(Apdu arg0) {

		return null;
	}


	public int getResultCode() {

		// Delegates to the native failure code, which the wrappers never read themselves.
		return getFailCode();
	}

	@Override
	public Apdu transmitAPDU(Apdu arg0) {

		Apdu result = null;
		try {

		    // A null arg0 throws here before any Apdu is created, and the catch returns null.
		    byte[] respData = transmitAPDU(serialPort, arg0.getData());
            result = new Apdu();
            if(respData != null && respData.length >= 7) {
                result.setData(respData);
            } else {
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
		return result;

	}



	/**
	 * Native entry points; the command methods take the SerialPort opened by open rather than the
	 * streams stored in the fields.
	 */
	public native int getFailCode();
	public native byte[] authId(SerialPort serialPort,byte[] param);
	public native byte[] nfcSend(Context context ,NfcB nfcb);
	public native byte[] readInfo(SerialPort serialPort,byte[] param);
	public native byte[] openId(SerialPort serialPort);
	public native byte[] cardPowerOn(SerialPort serialPort);
	public native byte[] cardPowerOff(SerialPort serialPort);
	public native byte[] transmitAPDU(SerialPort serialPort,byte[] param);
	public native int getRegisterNo(Context context);
	public native void setServer(byte[] senderHost, int senderPort);

}
