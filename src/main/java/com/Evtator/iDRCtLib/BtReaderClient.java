/*
 * Talks to a Bluetooth card reader over an RFCOMM serial socket. connectBt opens the socket and
 * sends a short version query, and only reports success when the reply's first version byte is
 * 0x18; readCert sends a read command and returns the card payload Base64-encoded in a result map.
 * Two framings are used: fixed 64-byte reports that start with 0x55 0xAA and carry an XOR
 * checksum, and long frames that start with eight 0x55 bytes and carry a little-endian length. All
 * I/O passes through sendData and recvData, which lock on the client instance. setCallBack should
 * be called before connecting, because disconnectBt and the link-state receiver both call the
 * callback.
 */
package com.Evtator.iDRCtLib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BtReaderClient {

	private static final String TAG = "BtReaderClient";
	/**
	 * The standard Serial Port Profile UUID, so the socket opens the reader's serial channel.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final byte[] packetHead = new byte[] { 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55 };
	private static final byte[] typeAHead = new byte[] { 0x55, (byte)0xAA };
	private static final byte resultOk = (byte) 0x90;
	/**
	 * Size of one report: the 64-byte frames are sent and received as whole reports, and recvFrame
	 * reads in chunks of this size.
	 */
	private static final int reportSize = 64;
	private static final int iMaxTimesToCheckData = 400; // 4000ms

	private IClientCallBack mCallBack;
	private Context mContext;
	private BluetoothDevice mDevice;
	private InputStream mInStream;
	private OutputStream mOutStream;
	private BluetoothSocket mSocket;
    
    /**
     * readCert clears and refills this single map on every call and returns the same instance, so
     * a caller's earlier result is overwritten by the next read.
     */
    private Map<String, Object> mIDCardInfo;
    /*
     * mMessage5 = 'D' 68 get photo
     * mMessage5 = 0x4 get no photo 
     */
    private byte mMessage5;
    private boolean mReceiverRegistered = false;
    
    /*
     * Build the listener to listen the Bluetooth disconnect.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Ignores link events for any other device and any event before a device is chosen.
			if (device == null || mDevice == null || !device.getAddress().equals(mDevice.getAddress())) {
				return;
			}

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            	mCallBack.onBtState(true);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	mCallBack.onBtState(false);
            }
		}
    	
    };
	    
	public BtReaderClient(Context ctx) {
		super();
		
        // By default card reads include the photo.
        mMessage5 = (byte) 'D';
		mContext = ctx;
		mIDCardInfo = new HashMap<String, Object>();
	}

	public Boolean connectBt(String address) {
		Boolean bRet = false;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The receiver is registered before the address is checked or resolved, so link events can
        // arrive while the connection is still being set up.
        mContext.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
        
        // If the two characters at index 6 and 7 (the third octet in "XX:XX:..." form) are "0B",
        // they are replaced with "0E" before the device is looked up.
        if(address.substring(6, 8).equals("0B")) {
        	address = address.substring(0, 6) + "0E" + address.substring(8);
        }
		mDevice = btAdapter.getRemoteDevice(address);
		if (mDevice == null) {
			Log.e(TAG, "device is null");
			return bRet;
		}

		try {
			mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG, "create failed", e);
			return bRet;
		}

		try {
			mSocket.connect();
		} catch (IOException e) {
			Log.e(TAG, "connect failed", e);
			return bRet;
		}

		try {
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "get stream failed", e);
			return bRet;
		}
		
		// The connection is kept only when the version query succeeds and its first byte is 0x18;
		// in every other case the socket is closed again and false is returned.
		byte[] versionInfo = new byte[3];
		int result = typeAReadVersion(versionInfo);
		if(result < 0) {
			disconnectBt();
		} else {
			if(versionInfo[0] != 0x18) {
				disconnectBt();
			} else {
				bRet = true;
			}
		}
		return bRet;
	}
    
	private void unregisterBtReceiver() {
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}

	public void setCallBack(IClientCallBack callBack) {
	    mCallBack = callBack;
	}

	public Boolean disconnectBt() {
		Boolean bRet = true;
		// If any close throws, the remaining closes are skipped and the stream and socket fields
		// keep their old values.
		try {
			if (mInStream != null) {
				mInStream.close();
			}
			if (mOutStream != null) {
				mOutStream.close();
			}
			if (mSocket != null) {
				mSocket.close();
			}
			mInStream = null;
			mOutStream = null;
			mSocket = null;
			// Reports the link as down and unregisters even when closing a stream fails; the
			// receiver is unregistered only while it is registered.
			mCallBack.onBtState(false);
			unregisterBtReceiver();
		} catch (IOException e) {
			bRet = false;
			Log.e(TAG, "close failed", e);
			mCallBack.onBtState(false);
			unregisterBtReceiver();
		}
		return bRet;		
	}

	private int sendData(byte[] data) {
		synchronized(this) {
			int sendBytes = -1;
			if (mOutStream != null) {
				try {
					mOutStream.write(data);
				} catch (IOException e) {
					Log.e(TAG, "Exception during write", e);
					return -2;
				}

				sendBytes = data.length;
			}
			
			return sendBytes;
		}
	}
	
	/**
	 * Polls available() every 10 ms instead of blocking in read(). Because iTimes++ is compared
	 * after the increment, there are 402 checks (about 4 s) before it returns -3. It returns -2 on
	 * an I/O error and -1 when there is no stream. One read may return fewer bytes than the buffer
	 * holds, which is why callers loop.
	 */
	private int recvData(byte[] data) {
		synchronized(this) {
			int recvBytes = -1;
			if (mInStream != null) {
				int iAvailable = 0;
				int iTimes = 0;
	
				while (true) {
					try {
						iAvailable = mInStream.available();
						if (iAvailable > 0) {
							recvBytes = mInStream.read(data);
							return recvBytes;
						}
	
						if (iTimes++ > iMaxTimesToCheckData) {
							Log.e(TAG, "read timeout");
							recvBytes = -3; //read timeout
							break;
						}
	
						SystemClock.sleep(10);
					} catch (IOException e) {
						Log.e(TAG, "Exception during read", e);
						return -2;
					}
				}
			}
			
			return recvBytes;
		}
	}
		
	/**
	 * XOR of nLength bytes; a length of zero gives 0.
	 */
	private byte CalcCheckSum(byte[] data, int nOffset, int nLength) {
		byte bCheckSum = 0;
		for (int i = 0; i < nLength; i++) {
			bCheckSum ^= data[nOffset + i];
		}
		return bCheckSum;
	}
			
	private int sendFrame(byte[] data) {
		// For readCert's 9-byte command this sends 17 bytes: eight 0x55 bytes and then the
		// command.
		ByteBuffer byteBuffer = ByteBuffer.allocate(packetHead.length + data.length);
		byteBuffer.put(packetHead, 0, packetHead.length);
		byteBuffer.put(data, 0, data.length);
		if(sendData(byteBuffer.array()) < 0) {
			return -1;
		}
		return 0;
	}
	
	private int recvFrame(byte[] data) {
		short u16SW = 0;
		ByteBuffer byteBuffer = ByteBuffer.allocate(data.length);
		byte buff[] = new byte[reportSize];
		int totalLen = 0;

		// Collects at least 11 bytes (eight head bytes, one skipped byte and the two-byte length)
		// before any field is parsed. It fails if a chunk would overflow the caller's buffer.
		do{
			int recvLen = recvData(buff);
			if(recvLen < 0) {
				return -1;
			}
			if(recvLen > data.length - totalLen) {
				return -1;
			}
			System.arraycopy(buff, 0, byteBuffer.array(), totalLen, recvLen);
			totalLen += recvLen;
		}while(totalLen < packetHead.length + 3);
		
		byte[] bytePacketHead = new byte[packetHead.length];
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.get(bytePacketHead,0,bytePacketHead.length);
		
		ByteBuffer bb_packetHead = ByteBuffer.wrap(bytePacketHead);  
		ByteBuffer bb_src = ByteBuffer.wrap(packetHead); 
		
		if(bb_packetHead.compareTo(bb_src)!=0){
			return -2;
		}
		
		byteBuffer.get();
		u16SW = byteBuffer.getShort();
		// The frame must fit: payload length plus 12 (head, 3 header bytes and one trailing byte).
		// For example, a length of 100 needs data.length of at least 112.
		if(u16SW < 0 || u16SW + packetHead.length + 3 + 1 > data.length) {
			return -2;
		}
		
		// Keeps reading until the whole frame is in. The payload is copied from offset 11, and the
		// trailing byte is counted but not copied.
		while(totalLen < u16SW + packetHead.length + 3 + 1) {
			int recvLen = recvData(buff);
			if(recvLen < 0) {
				return -1;
			}
			if(recvLen > data.length - totalLen) {
				return -1;
			}
			System.arraycopy(buff, 0, byteBuffer.array(), totalLen, recvLen);
			totalLen += recvLen;
		}

		byteBuffer.get(data, 0, u16SW);			
		return u16SW;
	}
    /*
     * while's param is true,the idcard's info will contain the photo
     * otherwise not.
     */
	public void setGetPhoto(boolean bFlag) {
		if (bFlag) {
			mMessage5 = (byte) 'D';
		} else {
			mMessage5 = 0x04;
		}
	}
	
	public Map<String, Object> readCert() {
		byte[] Msg = new byte[9];
		byte[] RecvMsg = new byte[4000];
		mIDCardInfo.clear();
		
		Msg[0] = (byte) 0xA5;
		Msg[1] = 0x05;
		Msg[2] = 0x00;//起始地址
		Msg[3] = 0x00;
		Msg[4] = 0x0A;//LSB_MSB Enlarge
		Msg[5] = mMessage5;
		Msg[6] = 0x00;
		Msg[7] = 0x00;
		Msg[8] = 0x06;//info flag
		
		if(sendFrame(Msg) < 0) {
			mIDCardInfo.put("resultFlag", -1);
			mIDCardInfo.put("errorMsg", "发送命令失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		
		int len = recvFrame(RecvMsg);
		if(len < 0) {
			mIDCardInfo.put("resultFlag", -1);
			mIDCardInfo.put("errorMsg", "接收数据失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(RecvMsg);
		
		// The reply's first three bytes are skipped and the fourth is a status that must be 0. The
		// content copied is len - 6 bytes starting at offset 4; for example, len 1300 gives 1294
		// bytes.
		byteBuffer.get();//命令标识
		byteBuffer.get();//起始地址高字节
		byteBuffer.get();//起始地址低字节
		byte status = byteBuffer.get();
		if(status != 0) {
			mIDCardInfo.put("resultFlag", -1);
			mIDCardInfo.put("errorMsg", "读身份证失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		
		if(len < 6) {
			mIDCardInfo.put("resultFlag", -1);
			mIDCardInfo.put("errorMsg", "接收数据失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		
		byte[] msg = new byte[len - 6];
		byteBuffer.get(msg);
		
		mIDCardInfo.put("resultFlag", 0);
		mIDCardInfo.put("errorMsg", "读身份证成功");
		mIDCardInfo.put("mac", mDevice.getAddress());
		mIDCardInfo.put("resultContent", Base64.encodeToString(msg, Base64.NO_WRAP));
		return mIDCardInfo;
	}

	private int typeASendFrame(byte[] data) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(reportSize);
		byteBuffer.put(typeAHead);
		// data[0] is both the length byte and the first byte copied, so it counts itself. The
		// frame is head, data[0] bytes, then the XOR of all preceding bytes. Unused bytes stay
		// zero, and all 64 bytes are sent.
		byteBuffer.put(data, 0, data[0]);
		byte bCheckSum = CalcCheckSum(byteBuffer.array(), 0, typeAHead.length + data[0]);
		byteBuffer.put(bCheckSum);

		int sendLen = sendData(byteBuffer.array());
		if(sendLen < reportSize) {
			return -1;
		}
		return 0;
	}

	private int typeARecvFrame(byte[] data) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(reportSize);
		// One report is expected to arrive in a single read, because no loop follows.
		int recvLen = recvData(byteBuffer.array());
		if(recvLen < 0) {
			return -2;
		}
		byte[] bytePacketHead = new byte[typeAHead.length];
		byteBuffer.get(bytePacketHead,0,bytePacketHead.length);
		
		ByteBuffer bb_packetHead = ByteBuffer.wrap(bytePacketHead);
		ByteBuffer bb_src = ByteBuffer.wrap(typeAHead);
		
		if(bb_packetHead.compareTo(bb_src) != 0){
			return -3;
		}
		
		// The length byte is signed, so values above 127 become negative and are rejected. The
		// length counts the checksum byte, which is why the XOR below includes it.
		short u16Len = byteBuffer.get();
		if(u16Len < 0 || typeAHead.length + 1 + u16Len > reportSize || u16Len > data.length) {
			return -4;
		}
		// XOR over head, length byte, payload and checksum must be zero
		int bCheckSum = CalcCheckSum(byteBuffer.array(), 0, typeAHead.length + 1 + u16Len);
		
		if(bCheckSum != 0) {
			return -4;
		}
		
		// Copies the length-counted bytes after the length byte (checksum included) and returns 0,
		// not the length.
		byteBuffer.get(data, 0, u16Len);			
		return 0;
	}
	
	private int typeAReadVersion(byte[] version) {
		int result = 0;
		byte[] msg = new byte[16];
		byte[] recvMsg = new byte[64];
		// Sends four bytes {4, '0', 0xFF, 0xFF}, with the checksum placed at report offset 6.
		msg[0] = 4;
		msg[1] = '0';
		msg[2] = (byte)0xFF;
		msg[3] = (byte)0xFF;

		if(typeASendFrame(msg) < 0) {
			return -1;
		}

		result = typeARecvFrame(recvMsg);
		if(result < 0) {
			return result;
		}
		
		// A valid reply begins 0x30 0xFF; the three bytes after those are copied out as the
		// version.
		if(recvMsg[0] == 0x30 && recvMsg[1] == (byte)0xFF) {
			System.arraycopy(recvMsg, 2, version, 0, 3);
			return 0;
		} else {
			return -5;
		}
	}
}
