/*
 * Stand-in for android_serialport_api.SerialPort (the JNI serial-port library that opens a tty and
 * sets its baud rate with termios). This stand-in opens the device node as a plain file and cannot
 * set the line speed; where the node is missing or not readable and writable it fails the way the
 * library does. A device stand-in may be attached at a node's path (attach): opening that node then
 * gives the device's line, what it sends and what it is sent, instead of the file. Only the members
 * the project calls, and attach/detach.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {

	/** Devices attached at nodes: path → {InputStream from the device, OutputStream to it}. */
	private static final Map<String, Object[]> attached = new HashMap<String, Object[]>();

	private InputStream mFileInputStream;
	private OutputStream mFileOutputStream;

	/**
	 * baudrate and flags are ignored here, while the JNI library passes them to its native open.
	 * On a node without read/write access, that library first tries to chmod the node through su
	 * before throwing SecurityException.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		Object[] line;
		synchronized (SerialPort.class) {
			line = attached.get(device.getPath());
		}
		if (line != null) {
			mFileInputStream = (InputStream) line[0];
			mFileOutputStream = (OutputStream) line[1];
			return;
		}
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("no read/write access to " + device);
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public static synchronized void attach(File device, InputStream fromDevice, OutputStream toDevice) {
		attached.put(device.getPath(), new Object[] { fromDevice, toDevice });
	}

	public static synchronized void detach(File device) {
		attached.remove(device.getPath());
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
