/*
 * Drives a Bluetooth card reader by sending framed commands and turning its replies into result
 * maps, byte arrays and text. Each read method picks a command code and calls one of two send
 * routines. Each routine frames the code with a five-byte header, a big-endian length and an XOR
 * parity byte, sends it through the Communication link, and reads back a reply of fixed length or
 * of the length its header announces. Flag, length and payload go into the static returnvalue map,
 * which the caller must read before the next command overwrites it. connectBt must succeed before
 * any command, because the send routines use the link it creates. A separate set of getters
 * decodes a 256-byte card record from wz.txt at fixed UTF-16LE offsets, and the picture helpers
 * pass a code from MakeCode to Wlt.
 */
package com.brilavex;

import ToBmp.Wlt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public class BtReaderClient {

	/**
	 * Static, so each new instance replaces the one set by the previous constructor.
	 */
	private static Files ioFile;

	private boolean bInit=false;
	/**
	 * Static and shared by all instances: GetCardInfoBytes stores a MakeCode result here and
	 * GetPic reads it through GetTmpStr.
	 */
	public static String tmpStr="";
	private static int maxRecvBuffLen=6144;
	private BluetoothDevice mDevice;

	private static byte[] sendBuff=new byte[1024];
	/**
	 * Shared by all instances and never cleared: the keys returnFlag, recvBuffLen and recvData
	 * keep the last successful command's values until a later one overwrites them.
	 */
	private static HashMap<String, Object> returnvalue=new HashMap<String, Object>();

	/**
	 * gRq and gBh feed GetSID in GetPicByBuff and GetCardInfoBytes, so callers set them before
	 * either runs.
	 */
	public long gBh;
	public long gRq;
	
	private byte []padNumber=new byte[32];
	public byte []samid=new byte[8];
	public boolean bShellOk=false;

	public byte []wzTxt=new byte[256];

	private Activity This;
	private Context context;
	private Communication communication;
	public boolean bHaveRegReceiver=false;

	private String gparam="111111111111111111111111";
	/**
	 * Filled from the first six payload bytes of a non-0x90 reply to command 3, 14 or 17, then
	 * formatted into strMac.
	 */
	private byte[] mac=new byte[6];
	private byte[] ssn=new byte[16];

	private String strMac="";
	/**
	 * Set by connectBt; the ACL receiver ignores events from any other device address.
	 */
	private String btMac="";


	public String tStr="1EAA86638D60E1951EC51581F3AF3A15";
	/**
	 * Set by readCert from whether the readDevVersion probe succeeded.
	 */
	private boolean oldDevice=false;
	
	/**
	 * Holds the map from the last ReceiveMessage; the send routines reassign it, so clear() at
	 * their start empties whichever map was returned last.
	 */
	private HashMap<String, Object> hashData=new HashMap<String, Object>();//共用

	private IClientCallBack mBtStateCallback;

	/**
	 * Seven rows, each a permutation of 0..7 ending in 7. MakeCode picks row seconds % 7 and uses
	 * the first seven entries, which cover 0..6, as indices into its mark bytes.
	 */
	private static byte[][] lxTable = {
			{1, 2, 4, 3, 6, 5, 0, 7},
			{4, 2, 1, 6, 5, 0, 3, 7},
			{2, 5, 4, 6, 0, 3, 1, 7},
			{5, 1, 0, 4, 2, 6, 3, 7},
			{3, 5, 1, 0, 6, 2, 4, 7},
			{5, 0, 2, 3, 4, 6, 1, 7},
			{6, 3, 5, 2, 1, 4, 0, 7}};
	
	public void setCallBack(IClientCallBack callback) {
		mBtStateCallback = callback;
	}

	/**
	 * Forwards the reader's ACL connect and disconnect events to mBtStateCallback, which the
	 * constructor sets to null. So setCallBack has to run before the first event arrives.
	 */
	private BroadcastReceiver connectDevices = new BroadcastReceiver() { 

		@Override 
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction(); 
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The address match is case-insensitive, and the null check drops broadcasts that
			// carry no device.
			if (device == null || !device.getAddress().equalsIgnoreCase(btMac)) {
				return;
			}
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) { 
				Log.w("ComShell", "BroadcastReceiver ACTION_ACL_CONNECTED ");
				mBtStateCallback.onBtState(true);
			}
			else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.w("ComShell", "BroadcastReceiver ACTION_ACL_DISCONNECTED ");
				mBtStateCallback.onBtState(false);
			}
		} 
	};

	/**
	 * btMac is stored before connecting so the receiver filter applies even when the link fails.
	 * bShellOk takes Communication's own bCcOk, and an IOException tears the link down.
	 */
	public boolean connectBt(String bt_mac) {
		btMac = bt_mac;
		try {
			communication=new Communication(bt_mac);
			bShellOk=communication.bCcOk;
		} catch (IOException e) {
			bShellOk=false;
			disconnectBt();
			e.printStackTrace();
		}
		return bShellOk;
	}

	/**
	 * The flag is cleared first, so a second call skips unregisterReceiver, which throws for a
	 * receiver that is no longer registered. The Bluetooth link stays open; disconnectBt closes
	 * it.
	 */
	public void Destroy()
	{
		if(bHaveRegReceiver==true) {
			bHaveRegReceiver=false;
			This.unregisterReceiver(connectDevices);
		}
	}

	/**
	 * Returns true in every case and keeps the communication reference.
	 */
	public boolean disconnectBt()
	{
		if(communication!=null)
			communication.Destroy();
		return true;
	}

	/**
	 * Command 0x0B with no payload expects a 26-byte reply. Minus the 9 header bytes and 1 parity
	 * byte that leaves 16 payload bytes, returned as 32 hex characters, or "" on any failure.
	 */
	private String Gettmp()
	{
		byte []data=new byte[1024];
		HashMap<String, Object> hashData=new HashMap<String,Object>();
		int Cmd=0x0B;
		int dataLen=0;

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		int nRet=sendCmdChinaTelecom(Cmd,data,dataLen,5000,26);
		if(nRet == 0){
			int returnFlag=Integer.parseInt(String.valueOf(returnvalue.get("returnFlag")));
			if(returnFlag==0){
				byte []recvdata=GetDataFromHash(returnvalue);
				return Util.toHexStringNoSpace(recvdata,16);
			}
		}

		return "";
	}

	/**
	 * Like Gettmp with command 0x0A, but it ignores returnFlag, so a reply that failed the check
	 * still replaces tStr. On a send failure tStr keeps its previous value.
	 */
	private String GettStr()
	{
		byte []data=new byte[1024];
		HashMap<String, Object> hashData=new HashMap<String,Object>();
		int Cmd=0x0A;
		int dataLen=0;

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		int nRet=sendCmdChinaTelecom(Cmd,data,dataLen,5000,26);
		if(nRet == 0){
			byte []recvdata=GetDataFromHash(returnvalue);
			tStr=Util.toHexStringNoSpace(recvdata,16);
		}
		return tStr;
	}

	@SuppressWarnings("unused")
	private HashMap<String, Object> updateKey(String key)
	{
		HashMap<String, Object> map=new HashMap<String,Object>();
		int Cmd=0x02;
		// The key is hex, and the last 8 decoded bytes are not sent. For example, 48 hex
		// characters give 24 bytes and dataLen 16, so the first 16 bytes go out. A key shorter
		// than 16 characters makes dataLen negative and returns the error map.
		int dataLen=key.length()/2-8;
		Log.w("ComShell", "updateKey dataLen is:"+ dataLen);
		if (dataLen < 0) {
			map.put("resultFlag", -1);
			map.put("errorMsg", "Key不能为空");
			return map;
		}
		byte []data=new byte[dataLen];
		data=Util.hexStringToBytes(key);
		int nRet=sendCmdChinaTelecom(Cmd,data,dataLen,5000,10);

		if(nRet == 0){
			int returnFlag=Integer.parseInt(String.valueOf(returnvalue.get("returnFlag")));
			if(returnFlag == 0){
				map.put("resultFlag", 0);
				map.put("errorMsg", "");
				return map;
			}
		}

		map.put("resultFlag", -1);
		map.put("errorMsg", "更新密钥失败");
		return map;
	}

	/**
	 * Returns 0 on success or when recvLen is 0, -1 when sending or receiving throws (the link is
	 * also torn down), -2 on timeout, short reply or oversize length, and otherwise the
	 * recvTelcomCheck code.
	 */
	private int sendCmdChinaTelecom(int CMD,byte[] data,int dataLen,int timeOut,int recvLen){
		// The length field counts the two command bytes plus the payload, so an empty command
		// sends 0x00 0x02 in bytes 5 and 6.
		int nLen = dataLen + 2;
		int nRet=0;
		// Frame plus the trailing zero must fit in 256 bytes, which limits dataLen to 245.
		byte[] sendFrame=new byte[256];
		byte[] tmpRecvBuff=new byte[6144];
		byte[] tmpData=new byte[6144];
		byte[] buf = new byte[maxRecvBuffLen];
		sendFrame[0] = 0x53;
		sendFrame[1] = 0x44;
		sendFrame[2] = 0x73;
		sendFrame[3] = 0x45;
		sendFrame[4] = 0x73;

		sendFrame[5] = (byte) (nLen / 256);
		sendFrame[6] = (byte) (nLen % 256);

		sendFrame[7] = (byte) ((CMD >> 8) & 0xff);
		sendFrame[8] = (byte) (CMD & 0xff);
		if (dataLen > 0) {
			System.arraycopy(data,0,sendFrame,9,dataLen);
		}

		// XORs dataLen + 4 bytes from index 5: the length field, the command word and the payload.
		// For dataLen 0 that is bytes 5 to 8.
		byte byParity = 0;
		for (int i = 0; i < dataLen + 4; i++) {
			byParity ^= sendFrame[i + 5];
		}

		// The total sent is 9 header bytes + data + 1 parity byte. With dataLen 0 this is 10
		// bytes, with parity at index 9. The zero at sendFrame[nLen] lies outside the sent length.
		nLen = dataLen + 9 + 1;
		sendFrame[nLen - 1] = byParity;
		sendFrame[nLen] = 0;
		
		// Drops unread bytes from an earlier exchange, so they are not taken as the start of this
		// reply.
		communication.ClearBuff();

		try {
			communication.SendMessage(sendFrame,nLen);
		} catch (IOException e1) {
			bShellOk=false;
			disconnectBt();
			e1.printStackTrace();
			return -1;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		hashData.clear();

		// recvLen 0 means send-only: nothing is read and returnvalue is left alone.
		if(recvLen > 0) {

			try {
				// Short replies are read in one call of exactly recvLen bytes. They are copied
				// into tmpRecvBuff only when complete, but nLen keeps the count actually received,
				// so a partial reply fails at the nLen < 10 test or at recvTelcomCheck.
				if(recvLen<1000){
					hashData=communication.ReceiveMessage(recvLen,timeOut);
					data=GetDataFromHash(hashData);
					nLen=GetBytesFromHash(hashData);

					if(nLen == recvLen){
						System.arraycopy(data,0,tmpRecvBuff,0,recvLen);
					}
				}else{
					// Long replies are read in two steps. First the 7-byte header, whose bytes 5
					// and 6 give the length. Then that length plus 1 for the parity byte. For
					// example, a header length of 0x0512 (1298) gives rLen 1299 and a 1306-byte
					// frame.
					hashData=communication.ReceiveMessage(7,timeOut);
					if(hashData.size() == 0){
						Log.w("ComShell", "ReceiveMessage(7,timeOut) hashData.size() == 0");
						return -2;
					}
					data=GetDataFromHash(hashData);
					int len1=GetBytesFromHash(hashData);
					if(len1 == 7){
						System.arraycopy(data,0,tmpRecvBuff,0,7);
						int rLen1=tmpRecvBuff[5];
						int rLen2=tmpRecvBuff[6];
						// Bytes are signed in Java, so 256 is added to turn a value such as -1
						// back into 255.
						if(rLen1 < 0)
							rLen1+=256;
						if(rLen2 < 0)
							rLen2+=256;
						int rLen=rLen1*256+rLen2+1;
						// Rejects a header whose body would overflow the 6144-byte buffer after
						// its 7 header bytes.
						if(rLen > tmpRecvBuff.length - 7)
							return -2;
						hashData=communication.ReceiveMessage(rLen,timeOut);
						if(hashData.size() == 0)
							return -2;
						data=GetDataFromHash(hashData);
						int len2=GetBytesFromHash(hashData);

						Log.w("ComShell", "In (len1 == 7) len2 ="+len2);

						if(len2==rLen){
							System.arraycopy(data,0,tmpRecvBuff,7,rLen);
						}
						// nLen becomes the whole frame length, header and body together.
						nLen=len1+len2;
					}
				}
			} catch (IOException e1) {
				bShellOk=false;
				disconnectBt();
				e1.printStackTrace();
				return -1;
			}

			if(hashData.size() == 0) {
				Log.w("ComShell", "In sendCmdChinaUnicom ReceiveMessage timeout");
				return -2;
			}else{
				Log.w("ComShell", "In sendCmdChinaUnicom nLen is:" + nLen);
				if(nLen<10)
					return -2;
				if(nLen>=10){
					try {
						// For commands 3, 14 and 17 with a status other than 0x90, the payload
						// starts with a 6-byte MAC. The method returns 0 whatever the check gave,
						// leaving the check code in returnFlag. recvBuffLen is the frame length
						// minus 9 header bytes, 6 MAC bytes and 1 parity byte, and the rest of the
						// payload is moved to the front of tmpRecvBuff.
						if(((CMD==3)&&(tmpRecvBuff[7]!=(byte)0x90)) || ((CMD==14)&&(tmpRecvBuff[7]!=(byte)0x90)) || ((CMD==17)&&(tmpRecvBuff[7]!=(byte)0x90))){
							System.arraycopy(tmpRecvBuff,9,tmpData,0,nLen-10);
							nRet = recvTelcomCheck(tmpRecvBuff,nLen);
							System.arraycopy(tmpData, 0, mac, 0, 6);

							char[] s=Util.toHexStringNoSpace(mac, 6).toCharArray();
							StringBuilder sb = new StringBuilder();
							// A colon goes before every hex pair, so bytes 11 22 33 44 55 66
							// become ":11:22:33:44:55:66", with a leading colon.
							for (int i = 0; i < s.length; i++) {
								if (i % 2 == 0) {
									sb.append(":");
								}
								sb.append(s[i]);
							}
							strMac = sb.toString();
							strMac=strMac.toUpperCase();
							returnvalue.put("returnFlag", nRet);
							returnvalue.put("recvBuffLen", nLen-16);
							System.arraycopy(tmpData,6,tmpRecvBuff,0,nLen-16);
							returnvalue.put("recvData", tmpRecvBuff);
							return 0;
						}
						// The default path stores nLen - 10 payload bytes from index 9, skipping
						// the header and the parity byte. data always has room, since it holds at
						// least nLen - 7 bytes.
						nRet = recvTelcomCheck(tmpRecvBuff,nLen);
						returnvalue.put("returnFlag", nRet);
						returnvalue.put("recvBuffLen", nLen-10);
						System.arraycopy(tmpRecvBuff,9,data,0,nLen-10);
						returnvalue.put("recvData", data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return nRet;
	}

	/**
	 * Command 0x03 uses the two-step read, since 1330 is at least 1000. The map starts as the
	 * failure result, so a failed send returns resultFlag "-1". Success needs more than 200
	 * payload bytes, which are decoded as UTF-8 into resultContent.
	 */
	public HashMap<String, Object> readCertWithoutPic(){
		byte []data=new byte[128];
		byte []recvData=new byte[4196];
		HashMap<String, Object> hashData=new HashMap<String,Object>();
		int Cmd=0x03;
		int dataLen=0;
		String id2BaseStr="";
		HashMap<String, Object> id2Hm=new HashMap<>();
		id2Hm=createTotalinfoXML(id2BaseStr,strMac);
		int nRet=sendCmdChinaTelecom(Cmd,data,dataLen,4000,1330);
		if(nRet == 0){
			if(Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen"))) > 200){
				recvData=GetDataFromHash(returnvalue);
				try {
					id2BaseStr=new String(recvData,"UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}

				id2Hm=createTotalinfoXML(id2BaseStr,strMac);
			}
			else{
				try {
					id2BaseStr=new String(recvData,"UTF-8");
					id2Hm=createTotalinfoXML("",strMac);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return id2Hm;
	}

	/**
	 * The readDevVersion probe, with its 500 ms timeout, chooses command 0x0E when it succeeds and
	 * 0x03 when it fails. Both commands take the MAC branch of the send routine. The probe also
	 * overwrites returnvalue before the real read.
	 */
	public HashMap<String, Object> readCert(){
		byte []data=new byte[128];
		byte []recvData=new byte[4196];
		HashMap<String, Object> hashData=new HashMap<String,Object>();
		int Cmd=0x03;
		int dataLen=0;
		String id2BaseStr="";
		byte[] devVersion=new byte[256];
		int nRet = readDevVersion(devVersion);
		if(nRet == 0){
			this.oldDevice=false;
			Log.w("ComShell", "oldDevice = false");
		}else{
			this.oldDevice=true;
			Log.w("ComShell", "oldDevice = true");
		}

		if(this.oldDevice){
			Cmd=0x03;
		}else{
			Cmd=0x0E;
		}
		HashMap<String, Object> id2Hm=new HashMap<>();
		id2Hm=createTotalinfoXML(id2BaseStr,strMac);
		nRet=sendCmdChinaTelecom(Cmd,data,dataLen,4000,1330);
		if(nRet == 0){
			if(Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen"))) > 200){
				recvData=GetDataFromHash(returnvalue);
				try {
					id2BaseStr=new String(recvData,"UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
				id2Hm=createTotalinfoXML(id2BaseStr,strMac);
			}
			else{
				try {
					id2BaseStr=new String(recvData,"UTF-8");
					id2Hm=createTotalinfoXML("",strMac);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return id2Hm;
	}

	/**
	 * Sends the label's bytes as command 0x30 and expects a bare 10-byte reply. Returns 0 only
	 * when the send succeeds and the reply passes recvTelcomCheck.
	 */
	public int setFpLabel(String fpLabel){
		int Cmd=0x30;
		int dataLen=fpLabel.length();

		byte []data=new byte[dataLen];
		if (dataLen < 0) {
			return -1;
		}
		data=fpLabel.getBytes();
		Log.w("ComShell", "setFpLabel data is:"+Util.toHexStringNoSpace(data,dataLen));
		int nRet=sendCmdChinaTelecom(Cmd,data,dataLen,5000,10);

		if(nRet == 0){
			int returnFlag=Integer.parseInt(String.valueOf(returnvalue.get("returnFlag")));
			if(returnFlag == 0){
				return 0;
			}
		}

		return -1;
	}

	/**
	 * Command 0x11 (17) also takes the MAC branch. This read waits 5000 ms, against 4000 in
	 * readCert.
	 */
	public HashMap<String, Object> readCertWithFp(){
		byte []data=new byte[128];
		byte []recvData=new byte[10240];
		HashMap<String, Object> hashData=new HashMap<String,Object>();
		int Cmd=0x11;
		int dataLen=0;
		String id2BaseStr="";
		HashMap<String, Object> id2Hm=new HashMap<>();
		id2Hm=createTotalinfoXML(id2BaseStr,strMac);
		int nRet=sendCmdChinaTelecom(Cmd,data,dataLen,5000,1330);
		if(nRet == 0){
			if(Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen"))) > 200){
				recvData=GetDataFromHash(returnvalue);
				try {
					id2BaseStr=new String(recvData,"UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
				id2Hm=createTotalinfoXML(id2BaseStr,strMac);
			}
			else{
				try {
					id2BaseStr=new String(recvData,"UTF-8");
					id2Hm=createTotalinfoXML("",strMac);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return id2Hm;
	}

	/**
	 * Frames, sends and receives like the plain routine, with 4196-byte buffers, so a long reply
	 * body may be at most 4189 bytes. On a 0x90 status it trims the payload per command and
	 * returns 0 even when recvTelcomCheck failed, leaving that result in returnFlag.
	 */
	private int sendCmdChinaTelecom2(int CMD,byte[] data,int dataLen,int timeOut,int recvLen){
		int nLen = dataLen + 2;
		int nRet=0;
		byte[] sendFrame=new byte[256];
		byte[] tmpRecvBuff=new byte[4196];
		byte[] tmpData=new byte[4196];
		byte[] buf = new byte[maxRecvBuffLen];
		sendFrame[0] = 0x53;
		sendFrame[1] = 0x44;
		sendFrame[2] = 0x73;
		sendFrame[3] = 0x45;
		sendFrame[4] = 0x73;

		sendFrame[5] = (byte) (nLen / 256);
		sendFrame[6] = (byte) (nLen % 256);

		sendFrame[7] = (byte) ((CMD >> 8) & 0xff);
		sendFrame[8] = (byte) (CMD & 0xff);
		if (dataLen > 0) {
			System.arraycopy(data,0,sendFrame,9,dataLen);
		}

		byte byParity = 0;
		for (int i = 0; i < dataLen + 4; i++) {
			byParity ^= sendFrame[i + 5];
		}

		nLen = dataLen + 9 + 1;
		sendFrame[nLen - 1] = byParity;
		sendFrame[nLen] = 0;

		communication.ClearBuff();

		try {
			communication.SendMessage(sendFrame,nLen);
		} catch (IOException e1) {
			bShellOk=false;
			disconnectBt();
			e1.printStackTrace();
			return -1;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		hashData.clear();

		if(recvLen > 0) {

			try {
				if(recvLen<1000){
					hashData=communication.ReceiveMessage(recvLen,timeOut);
					data=GetDataFromHash(hashData);
					nLen=GetBytesFromHash(hashData);

					if(nLen == recvLen){
						System.arraycopy(data,0,tmpRecvBuff,0,recvLen);
					}
				}else{
					hashData=communication.ReceiveMessage(7,timeOut);
					if(hashData.size() == 0){
						Log.w("ComShell", "ReceiveMessage(7,timeOut) hashData.size() == 0");
						return -2;
					}
					data=GetDataFromHash(hashData);
					int len1=GetBytesFromHash(hashData);
					if(len1 == 7){
						System.arraycopy(data,0,tmpRecvBuff,0,7);
						int rLen1=tmpRecvBuff[5];
						int rLen2=tmpRecvBuff[6];
						if(rLen1 < 0)
							rLen1+=256;
						if(rLen2 < 0)
							rLen2+=256;
						int rLen=rLen1*256+rLen2+1;
						if(rLen > tmpRecvBuff.length - 7)
							return -2;
						hashData=communication.ReceiveMessage(rLen,timeOut);
						if(hashData.size() == 0)
							return -2;
						data=GetDataFromHash(hashData);
						int len2=GetBytesFromHash(hashData);

						Log.w("ComShell", "In (len1 == 7) len2 ="+len2);

						if(len2==rLen){
							System.arraycopy(data,0,tmpRecvBuff,7,rLen);
						}
						nLen=len1+len2;
					}
				}
			} catch (IOException e1) {
				bShellOk=false;
				disconnectBt();
				e1.printStackTrace();
				return -1;
			}
			if(hashData.size() == 0) {
				Log.w("ComShell", "In sendCmdChinaUnicom ReceiveMessage timeout");
				return -2;
			}else{
				Log.w("ComShell", "In sendCmdChinaUnicom2 nLen is:" + nLen);
				if(nLen<10)
					return -2;
				if(nLen>=10){
					try {
						// tmpData gets everything after the 9-byte header, parity included. Each
						// command then skips its own prefix: 0x0F skips 16 bytes, 0x10 skips 10,
						// and any other code skips 14. The length check subtracts the 10 framing
						// bytes plus a per-command amount. For 0x20 to 0x24 the length is the
						// header value minus the 2 status bytes, so a header of 0x0012 gives 16
						// bytes.
						if(tmpRecvBuff[7]==(byte)0x90){
							System.arraycopy(tmpRecvBuff,9,tmpData,0,nLen-9);
							nRet=recvTelcomCheck(tmpRecvBuff,nLen);
							returnvalue.put("returnFlag", nRet);
							if(CMD == 0x0f){
								System.arraycopy(tmpData,16,tmpRecvBuff,0,nLen-10-16);
								returnvalue.put("recvBuffLen", nLen-10-16);
							}else if((CMD == 0x24) || (CMD == 0x20) || (CMD == 0x21) || (CMD == 0x22) || (CMD == 0x23)){
								int dataLenn=tmpRecvBuff[5]*256+tmpRecvBuff[6]-2;
								Log.w("ComShell", "In sendCmdChinaUnicom2 dataLenn is:" + dataLenn);
								if(dataLenn > 0){
									System.arraycopy(tmpData,0,tmpRecvBuff,0,dataLenn);
									returnvalue.put("recvBuffLen", dataLenn);
								}else{
									returnvalue.put("recvBuffLen", 0);
								}
							}else if(CMD == 0x10){
								System.arraycopy(tmpData,10,tmpRecvBuff,0,nLen-10-11);
								returnvalue.put("recvBuffLen", nLen-10-11);
							}else{
								System.arraycopy(tmpData,14,tmpRecvBuff,0,nLen-10-14);
								returnvalue.put("recvBuffLen", nLen-10-14);
							}
							returnvalue.put("recvData", tmpRecvBuff);
							nRet=0;
						}else{
							// returnvalue is left as it was. A frame that is otherwise valid gets
							// -4 from recvTelcomCheck because of its status.
							Log.w("ComShell", "In sendCmdChinaUnicom 2 not 90");
							nRet=recvTelcomCheck(tmpRecvBuff,nLen);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return nRet;
	}

	/**
	 * Copies recvBuffLen bytes into the caller's array, which must be large enough. Returns -1 on
	 * failure or an empty payload. readHardwareVersion, readDevName, readDevVersion and readBtType
	 * follow the same pattern.
	 */
	public int readSoftVersion(byte[] recvData){
		byte []data=new byte[128];
		int Cmd=0x20;
		int dataLen=0;

		Log.w("ComShell", "before readSoftVersion ");

		int nRet=sendCmdChinaTelecom2(Cmd,data,dataLen,2000,1295);
		if(nRet == 0){
			int recvBuffLen=Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			Log.w("ComShell", " readSoftVersion recvBuffLen is:" + recvBuffLen);
			if(recvBuffLen > 0){
				System.arraycopy(GetDataFromHash(returnvalue),0,recvData,0,recvBuffLen);
				return 0;
			}
		}

		return -1;
	}

	public int readHardwareVersion(byte[] recvData){
		byte []data=new byte[128];
		int Cmd=0x21;
		int dataLen=0;

		Log.w("ComShell", "before sendCmdChinaTelecom2 ");

		int nRet=sendCmdChinaTelecom2(Cmd,data,dataLen,2000,1295);
		if(nRet == 0){
			int recvBuffLen=Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			if(recvBuffLen > 0){
				System.arraycopy(GetDataFromHash(returnvalue),0,recvData,0,recvBuffLen);
				return 0;
			}
		}

		return -1;
	}

	public int readDevName(byte[] recvData){

		byte []data=new byte[128];
		int Cmd=0x22;
		int dataLen=0;

		Log.w("ComShell", "before sendCmdChinaTelecom2 ");

		int nRet=sendCmdChinaTelecom2(Cmd,data,dataLen,2000,1295);
		if(nRet == 0){
			int recvBuffLen=Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			if(recvBuffLen > 0){
				System.arraycopy(GetDataFromHash(returnvalue),0,recvData,0,recvBuffLen);
				return 0;
			}
		}

		return -1;
	}

	public int readDevVersion(byte[] recvData){

		byte []data=new byte[128];
		int Cmd=0x23;
		int dataLen=0;

		Log.w("ComShell", "before sendCmdChinaTelecom2 ");

		// At 500 ms this timeout is much shorter than the others, and readCert uses it as its
		// device probe.
		int nRet=sendCmdChinaTelecom2(Cmd,data,dataLen,500,1295);
		if(nRet == 0){
			int recvBuffLen=Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			if(recvBuffLen > 0){
				System.arraycopy(GetDataFromHash(returnvalue),0,recvData,0,recvBuffLen);
				return 0;
			}
		}

		return -1;
	}

	public int readBtType(byte[] recvData){

		byte []data=new byte[128];
		int Cmd=0x24;
		int dataLen=0;

		Log.w("ComShell", "before sendCmdChinaTelecom2 ");

		int nRet=sendCmdChinaTelecom2(Cmd,data,dataLen,2000,1295);
		if(nRet == 0){
			int recvBuffLen=Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			if(recvBuffLen > 0){
				System.arraycopy(GetDataFromHash(returnvalue),0,recvData,0,recvBuffLen);
				return 0;
			}
		}

		return -1;
	}

	/**
	 * Command 0x10 must return more than 10 payload bytes to count as success.
	 */
	public int readSamID(byte[] recvData){
		byte []data=new byte[128];
		int Cmd=0x10;
		int dataLen=0;

		Log.w("ComShell", "before sendCmdChinaTelecom2 ");

		int nRet=sendCmdChinaTelecom2(Cmd,data,dataLen,5000,1295);
		if(nRet == 0){
			int recvBuffLen=Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			if(recvBuffLen > 10){
				System.arraycopy(GetDataFromHash(returnvalue),0,recvData,0,recvBuffLen);
				return 0;
			}
		}

		return -1;
	}

	/**
	 * The payload is copied whenever it exceeds 200 bytes. The result is 1 for 1101 to 1299 bytes,
	 * 2 for more than 1300, and 0 otherwise, including exactly 1300 bytes and any failure.
	 */
	public int readId2InitDataWithFp(byte[] id2Data){
		byte []data=new byte[128];
		int Cmd=0x0F;
		int dataLen=0;

		Log.w("ComShell", "before sendCmdChinaTelecom2 ");
		int nRet=sendCmdChinaTelecom2(Cmd,data,dataLen,5000,1295);
		if(nRet == 0){
			int recvBuffLen=Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			if(recvBuffLen > 200){
				System.arraycopy(GetDataFromHash(returnvalue),0,id2Data,0,recvBuffLen);
				if(recvBuffLen > 1100 && recvBuffLen < 1300)
					return 1;
				if(recvBuffLen > 1300)
					return 2;
			}
		}

		return 0;
	}



	/**
	 * Returns a new array holding exactly the payload, or null when the send fails or the payload
	 * has 200 bytes or fewer.
	 */
	public byte []readId2InitData(){
		byte []data=new byte[128];
		int Cmd=0x0D;
		int dataLen=0;
		byte []recvData2=null;

		Log.w("ComShell", "before sendCmdChinaTelecom2 ");
		int nRet=sendCmdChinaTelecom2(Cmd,data,dataLen,4000,1295);

		if(nRet == 0){
			if(Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen"))) > 200){
				recvData2=GetDataFromHash(returnvalue);
			}
		}
		return recvData2;
	}

	
	/**
	 * Builds a plain result map, not XML. The mac argument is unused; the map takes the strMac
	 * field. resultFlag is the string "0" for a non-empty payload and "-1" otherwise.
	 */
	public HashMap<String, Object> createTotalinfoXML(String id2BaseStr,String mac){
		HashMap<String, Object> hm=new HashMap<>();
		if (id2BaseStr.length() == 0) {
			Log.w("ComShell", "In createTotalinfoXML id2Str len = 0");
			hm.put("resultFlag","-1");
			hm.put("errorMsg","读卡失败");
			hm.put("mac",strMac);
			hm.put("resultContent",id2BaseStr);
		} else {
			Log.w("ComShell", "In createTotalinfoXML id2Str len > 0");
			hm.put("resultFlag","0");
			hm.put("errorMsg","0");
			hm.put("mac",strMac);
			hm.put("resultContent",id2BaseStr);
		}
		return hm;
	}

	/**
	 * GetCardInfoBytes deletes wz.txt after reading it, so only the first call per record produces
	 * XML and later calls return "". An UnsupportedEncodingException from a field getter is an
	 * IOException, so it also yields "".
	 */
	public String createId2infoXML() {
		try {
			String str="";
			byte[] cardInfo =GetCardInfoBytes();
			if (cardInfo != null) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(byteArrayOutputStream, "UTF-8");
				serializer.startDocument("UTF-8", null);
				serializer.startTag(null, "certificate");
				serializer.startTag(null, "partyName");
				serializer.text(GetName(cardInfo));
				serializer.endTag(null, "partyName");

				serializer.startTag(null, "gender");
				serializer.text(GetGender(cardInfo)+"");
				serializer.endTag(null, "gender");

				serializer.startTag(null, "nation");
				serializer.text(GetNational(cardInfo));
				serializer.endTag(null, "nation");

				serializer.startTag(null, "bornDay");
				serializer.text(GetBirthday(cardInfo));
				serializer.endTag(null, "bornDay");

				serializer.startTag(null, "certAddress");
				serializer.text(GetAddress(cardInfo));
				serializer.endTag(null, "certAddress");

				serializer.startTag(null, "certNumber");
				serializer.text(GetIndentityCard(cardInfo));
				serializer.endTag(null, "certNumber");

				serializer.startTag(null, "certOrg");
				serializer.text(GetIssued(cardInfo));
				serializer.endTag(null, "certOrg");

				serializer.startTag(null, "effDate");
				serializer.text(GetStartDate(cardInfo));
				serializer.endTag(null, "effDate");

				serializer.startTag(null, "expDate");
				serializer.text(GetEndDate(cardInfo));
				serializer.endTag(null, "expDate");


				serializer.endTag(null, "certificate");
				serializer.endDocument();
				serializer.flush();
				str = byteArrayOutputStream.toString();
				// The output begins with an XML declaration. Cutting at one character before the
				// first "certificate" keeps the "<" of the root tag and drops the declaration.
				int i=str.indexOf("certificate");
				str=str.substring(i-1,str.length());
				byteArrayOutputStream.close();
			}
			return str;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return "";
	}

	/**
	 * True when the last byte equals the XOR of all the bytes before it. len must be at least 1.
	 */
	private boolean checkId2Data(byte []data,int len){
		byte byParity = 0;
		for (int i = 0; i < len - 1; i++) {
			byParity ^= data[i];
		}
		return data[len - 1] == byParity;
	}

	/**
	 * Returns 0 for a valid frame. -1 means a bad header, -2 a total length that is not the
	 * announced length + 8 (5 header, 2 length, 1 parity), -3 a parity mismatch, and -4 a status
	 * other than 0x90 0x00. An announced length of 2 means a 10-byte frame, whose parity covers
	 * bytes 5 to 8.
	 */
	private static int recvTelcomCheck(byte[] _rData, int rLen) {
		if(_rData[0] != 0x53 && _rData[1] != 0x44 && _rData[2] != 0x73
				&& _rData[3] != 0x45 && _rData[4] != 0x73){
			return -1;
		}

		if(rLen != (_rData[5] & 0xff)*256 + 8 + (_rData[6] & 0xff)){
			return -2;
		}

		byte byParity = 0;
		for (int j = 0; j < rLen - 6; j++) {
			byParity ^= _rData[j + 5];
		}

		if(_rData[rLen - 1] != byParity){
			return -3;
		}

		if(_rData[7] != (byte)0x90 || _rData[8] != 0x00){
			return -4;
		}

		return 0;
	}

	/**
	 * Overwrites the file with the whole buffer. Failures are only printed.
	 */
	@SuppressLint("SdCardPath") private void writeWltFile(byte[] wltBuff) {
		String wltFilename="/mnt/sdcard/zp.wlt";
		File file=new File(wltFilename);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(wltFilename);
			fos.write(wltBuff);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If Files throws, neither bInit nor bHaveRegReceiver is set. If only registerReceiver throws,
	 * bInit is true but Destroy will not unregister.
	 */
	public BtReaderClient(Activity theThis)
	{
		
		This=theThis;
		context = This.getApplicationContext();
		try {
			ioFile=new Files(context);
			bInit=true;

			mBtStateCallback = null;

			IntentFilter intent = new IntentFilter();  
			intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); 
			intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); 
			This.registerReceiver(connectDevices,intent); 
			bHaveRegReceiver=true;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void Start()
	{
	}
	
	/**
	 * Joins the decoded fields into one line, or returns the failure text for a null record or an
	 * encoding error.
	 */
	public String ReadCardInfo(byte []cardInfo)
	{
		String cardStr = "";
		try {
			if (cardInfo == null) {
				cardStr="读取身份证信息文件失败！";
			} else {
			cardStr = String.format("姓名：%s 性别：%s 民族：%s 出生日期：%s 住址：%s 身份证号：%s 签发机关：%s 有效期：%s-%s",
					GetName(cardInfo), GetGender(cardInfo), GetNational(cardInfo), GetBirthday(cardInfo), GetAddress(cardInfo),
				 GetIndentityCard(cardInfo), GetIssued(cardInfo), GetStartDate(cardInfo), GetEndDate(cardInfo));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			cardStr="读取身份证信息文件失败！";
		}
		return cardStr;
	}

	/**
	 * The mask after the shift removes sign extension, so 0xA5 gives "a5" rather than a negative
	 * digit.
	 */
	static String toHexStringNoSpace(byte b)
	{
		char[] buffer = new char[2];
		buffer[0] = Character.forDigit((b >> 4) & 0x0F, 16);
		buffer[1] = Character.forDigit((b & 0x0F), 16);
		return new String(buffer);
	}
	
	/**
	 * Uppercases the result, so {0x0A, 0xFF} with len 2 gives "0AFF". len must not exceed
	 * b.length.
	 */
	public static String HexToString(byte[]b,int len)
	{
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < len; i++)
		{
			buffer.append(toHexStringNoSpace(b[i]));
		}
		return buffer.toString().toUpperCase();
	}
	
	/**
	 * Keeps the low 32 bits in little-endian order, so 0x12345678 becomes 78 56 34 12.
	 */
	private static byte[] intToByte(long i)
	{

		byte[] result=new byte[4];
		result[0] = (byte)((i & 0x000000FF));
		result[1] = (byte)((i & 0x0000FF00)>>8 );
		result[2] = (byte)((i & 0x00FF0000)>>16);
		result[3] = (byte)((i & 0xFF000000)>>24);
		return result;
	}

	/**
	 * Parses characters 4 to 11 and 12 to 21 as decimal ints and stores each as four little-endian
	 * bytes. The input needs at least 22 characters, and a value above 2147483647 throws
	 * NumberFormatException.
	 */
	public static byte[] GetSID(String instr) {
		String srq="";
		String sbh="";
		byte[] sid=new byte[8];
		String str=instr;
		srq=str.substring(4, 12);
		sbh=str.substring(12, 22);
		int rq;
		int bh;
		rq=Integer.parseInt(srq);
		bh=Integer.parseInt(sbh);
		byte[] brq=intToByte(rq);
		byte[] bbh=intToByte(bh);
		System.arraycopy(brq,0,sid,0,4);
		System.arraycopy(bbh,0,sid,4,4);
		return sid;
	}

	/**
	 * Same layout from numbers; only the low 32 bits of each are kept.
	 */
	public static byte[] GetSID(long rq,long bh) {
		byte[] sid=new byte[8];
		Log.w("GetSID", "rq is:" + rq);
		Log.w("GetSID", "bh is:" + bh);
		byte[] brq=intToByte(rq);
		byte[] bbh=intToByte(bh);
		System.arraycopy(brq,0,sid,0,4);
		System.arraycopy(bbh,0,sid,4,4);
		return sid;
	}
	
	/**
	 * Changes buf in place and returns its first 8 bytes as uppercase hex, so buf needs at least 8
	 * bytes and each call gives a different result as the clock moves.
	 */
	public static String MakeCode(byte []buf) throws IOException {
		int y,mon,d;
		int h,min,nsec;
		int nday;
		int ntime;

			byte mark[]=new byte[8];

			Time t = new Time();
			t.setToNow();

			y=t.year;
			// Time counts months from 0, hence the +1.
			mon=t.month+1;
			d=t.monthDay;
			h=t.hour;
			min=t.minute;
			nsec=t.second;

			nday=y;
			nday=(nday*100)+mon;
			nday=(nday*100)+d;

			// At 14:05:09 ntime is 140509. Any hhmmss value fits in three bytes, so mark[7] stays
			// 0, and lxTable never indexes it.
			ntime=h;
			ntime=(ntime*100)+min;
			ntime=(ntime*100)+nsec;


			mark[0]=(byte) (nday&0xff);
			mark[1]=(byte) ((nday>> 8)&0xff);
			mark[2]=(byte) ((nday>> 16)&0xff);
			mark[3]=(byte) ((nday>> 24)&0xff);

			mark[4]=(byte) (ntime&0xff);
			mark[5]=(byte) ((ntime>> 8)&0xff);
			mark[6]=(byte) ((ntime>> 16)&0xff);
			mark[7]=(byte) 0;

			buf[3]+=nsec;

			// At 9 seconds buf[3] gains 9 and row 2 applies. For i < 3 it XORs buf[i]; from i = 3
			// on it XORs buf[i+1]. So buf[0], buf[1], buf[2] take mark[2], mark[5], mark[4], and
			// buf[4] to buf[7] take mark[6], mark[0], mark[3], mark[1].
			int n=nsec%7;
			for(int i=0;i<7;i++)
			{
				if(i<3)
					buf[i]^=mark[lxTable[n][i]];
				else
					buf[i+1]^=mark[lxTable[n][i]];
			}

			return HexToString(buf,8);

	}
	
	/**
	 * termBPath needs a trailing separator before the file name is appended. If MakeCode throws,
	 * Wlt gets an empty code.
	 */
	public int GetPicByBuff(byte []wltBuff,String termBPath,byte[] bmpBuff) {
		Wlt w=new Wlt();	
		String s="";
		 
		String sq=termBPath+"Termb.Lic";
		try {
			s= MakeCode(GetSID(gRq,gBh));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return w.GetBmpByBuff(wltBuff,s,sq,bmpBuff);
	}
	
	/**
	 * Uses tmpStr from the last GetCardInfoBytes, so a record must have been read before the
	 * picture is decoded.
	 */
	public int GetPic(String wltPath,String termBPath) throws IOException {
		Wlt w=new Wlt();	
		String s="";
		String filename=wltPath+"zp.wlt";
		String sq=termBPath+"Termb.Lic";
		try {
			s= GetTmpStr();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.w("GetPic", "filename is:" + filename);
		Log.w("GetPic", "sq is:" + sq);
		Log.w("GetPic", "TmpStr is:" + s);
		return w.GetBmp(filename,s,sq);
	}
	
	private String GetTmpStr() throws IOException {
		return tmpStr;
	}
	
	
	/**
	 * Reads wz.txt from the app files directory into a 256-byte record and deletes it after a
	 * non-empty read, so each record is taken only once. It also refreshes tmpStr from gRq and
	 * gBh. Returns null if the file is missing or empty or the read throws.
	 */
	public byte []GetCardInfoBytes()
	{
		Files ioFile=new Files(context);
		byte []cardInfo=new byte[256];
		String path =context.getFilesDir().getAbsolutePath()+"/";
		File f=new File(path+"wz.txt");
		if(f.exists()==false){
			Log.w("ComShell","wz.txt is null");
			return null;
		}

		try {
			int nlen=ioFile.ReadByteToBuf("wz.txt",cardInfo);
			if(nlen>0){
				ioFile.DeleteFile("wz.txt");
				if(padNumber==null){
				}else{
					String s= new String(padNumber);
					tmpStr=MakeCode(GetSID(gRq,gBh));
				}
			}else{
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	return cardInfo;

	}
	
	/**
	 * 姓名
	 * @param data
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String GetName(byte[] data) throws UnsupportedEncodingException {
		// Record layout, all UTF-16LE: name 0-29, gender 30-31, nation 32-35, birth date 36-51,
		// address 52-121, number 122-157, issuer 158-187, start date 188-203, end date 204-219.
		byte[] name=new byte[30];
		Util.memcpy(name, 0, data, 0, 30);
		return new String(name,"UTF-16LE");
	}
	
	/**
	 * 性别
	 * @param data
	 * @return
	 */
	public int GetGender(byte[] data) {
		byte[] gender=new byte[2];
		Util.memcpy(gender, 0, data, 30, 2);
		String sGender = "";
		int n=1;
		try {
			sGender = new String(gender, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		// The one-character field must be a digit: "1" gives 1, any other digit gives 0, and a
		// non-digit throws NumberFormatException.
		n=Integer.valueOf(sGender);
		if(n!=1)
			return 0;
		else
			return 1;
	}
	
	public String GetNational(byte[] data) {
		byte[] national=new byte[4];
		Util.memcpy(national, 0, data, 32, 4);
		String strNational="";
		try {
			strNational=new String(national,"UTF-16LE");
			// Two digit characters such as "05" become code 5 and then a name. A non-numeric code
			// throws NumberFormatException, which this method does not catch.
			strNational=GetNationalFromCode(strNational);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return strNational;

	}
	
	public String GetBirthday(byte[] data) throws UnsupportedEncodingException {
	byte[] birthday=new byte[16];
	Util.memcpy(birthday, 0, data, 36, 16);
	String sBirthday=new String(birthday,"UTF-16LE");
	// The three pieces are joined without separators, so the result is simply the first 8
	// characters.
	return String.format("%s%s%s", sBirthday.substring(0,4),sBirthday.substring(4,6),sBirthday.substring(6,8));
	}
	
	public String GetAddress(byte[] data) throws UnsupportedEncodingException {
		byte[] address=new byte[70];
		Util.memcpy(address, 0, data, 52, 70);
		return new String(address,"UTF-16LE");
	}
	
	public String GetIndentityCard(byte[] data) throws UnsupportedEncodingException {
		byte[] identity=new byte[36];
		Util.memcpy(identity, 0, data, 122, 36);
		return new String(identity,"UTF-16LE");
	}
	
	public String GetIssued(byte[] data) throws UnsupportedEncodingException {
		byte[] issued=new byte[30];
		Util.memcpy(issued, 0, data, 158, 30);
		return new String(issued,"UTF-16LE");
	}
	
	public String GetStartDate(byte[] data) throws UnsupportedEncodingException {
		byte[] start=new byte[16];
		Util.memcpy(start, 0, data, 188, 16);
		String sStart=new String(start, "UTF-16LE");
		return String.format("%s%s%s", sStart.substring(0,4),sStart.substring(4,6),sStart.substring(6,8));
}
	
	public String GetEndDate(byte[] data) throws UnsupportedEncodingException {
		byte[] end=new byte[16];
		Util.memcpy(end, 0, data, 204, 16);
		String sEnd=new String(end, "UTF-16LE");
		String strTem=sEnd.substring(0,4);
		String mEnd;
		if(sEnd.length()<5)
			mEnd=strTem;
		else
		mEnd=String.format("%s%s%s", sEnd.substring(0,4),sEnd.substring(4,6),sEnd.substring(6,8));
		Log.w("777", "mEnd is:" + mEnd);
		return mEnd;
	}
	
	private String GetNationalFromCode(String nationalCode) {
		String s="";
		int n=Integer.valueOf(nationalCode);
		// Codes 1 to 56 each map to a name; any other number maps to the default.
		switch (n) {
        case 1:
            s= "汉族";
            break;
        case 2:
            s= "蒙古族";	
            break;
        case 3:
        	s= "回族";
            break;
        case 4:
        	s= "藏族";
            break;
        case 5:
        	s= "维吾尔族";
            break;
        case 6:
        	s= "苗族";
            break;
        case 7:
        	s= "彝族";
            break;
        case 8:
        	s= "壮族";
            break;
        case 9:
        	s= "布依族";
            break;
        case 10:
        	s= "朝鲜族";
            break;
        case 11:
        	s= "满族";
            break;
        case 12:
        	s= "侗族";
            break;
        case 13:
        	s= "瑶族";
        	break;
        case 14:
        	s= "白族";
        break;
        case 15:
        	s= "土家族";
        break;
        case 16:
        	s= "哈尼族";
        break;
        case 17:
        	s= "哈萨克族";
        break;
        case 18:
        	s= "傣族";
        break;
        case 19:
        	s= "黎族";
        break;
        case 20:
        	s= "傈僳族";
        	break;
        case 21:
        	s= "佤族";
        break;
        case 22:
        	s= "畲族";
        break;
        case 23:
        	s= "高山族";
        break;
        case 24:
        	s= "拉祜族";
        break;
        case 25:
        	s= "水族";
        	break;
        case 26:
        	s= "东乡族";
        break;
        case 27:
        	s= "纳西族";
        	break;
        case 28:
        	s= "景颇族";
        	break;
        case 29:
        	s= "柯尔克孜族";
        break;
        case 30:
        	s= "土族";
        break;
        case 31:
        	s= "达斡尔族";
        	break;
        case 32:
        	s= "仫佬族";
        break;
        case 33:
        	s= "羌族";
        	break;
        case 34:
        	s= "布朗族";
        	break;
        case 35:
        	s= "撒拉族";
        	break;
        case 36:
        	s= "毛难族";
        break;
        case 37:
        	s= "仡佬族";
        	break;
        case 38:
        	s= "锡伯族";
        	break;
        case 39:
        	s= "阿昌族";
        	break;
        case 40:
        	s= "普米族";
        	break;
        case 41:
        	s= "塔吉克族";
        	break;
        case 42:
        	s= "怒族";
        	break;
        case 43:
        	s= "乌孜别克族";
        break;
        case 44:
        	s= "俄罗斯族";
        break;
        case 45:
        	s= "鄂温克族";
        break;
        case 46:
        	s= "崩龙族";
        	break;
        case 47:
        	s= "保安族";
        	break;
        case 48:
        	s= "裕固族";
        break;
        case 49:
        	s= "京族";
        break;
        case 50:
        	s= "塔塔尔族";
        break;
        case 51:
        	s= "独龙族";
        	break;
        case 52:
        	s= "鄂伦春族";
        	break;
        case 53:
        	s= "赫哲族";
        break;
        case 54:
        	s= "门巴族";
        break;
        case 55:
        	s= "珞巴族";
        	break;
        case 56:
        	s= "基诺族";
        	break;
        default:
        	s= "其他";
        break;
		}
		return s;
	}

	private byte[] GetDataFromHash(HashMap<String,Object> hashData)
	{
		// Returns a new array holding exactly recvBuffLen bytes. A map without that key makes
		// parseInt fail on "null" before the try is reached.
		byte[] tmpData=new byte[GetBytesFromHash(hashData)];
		try {
			Util.memcpy(tmpData,0,(byte[])hashData.get("recvData"),0,GetBytesFromHash(hashData));
		} catch (Exception e) {
			e.printStackTrace();
		}
			return tmpData;
	}
	private int GetBytesFromHash(HashMap<String,Object> hashData){
		int nLen;
		nLen=Integer.parseInt(String.valueOf(hashData.get("recvBuffLen")));
		return nLen;
	}
}
