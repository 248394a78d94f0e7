/*
 * Abstract command layer for the reader protocol, with a subclass supplying sendCmdData and a
 * receive thread. Each command goes through sendCmd: it clears the shared receive state, builds a
 * frame with InvsUtil.getCmdData from mParam, sends it, then polls mResult until the receiver's
 * checkData yields a status or the timeout passes. Status 0x90 is success, and reply payloads are
 * read from mData starting at offset 10. mData, mResult and mParam are shared by every command, so
 * two commands running at once would overwrite each other's state.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BltBase {
	/**
	 * checkData returns only Suc_RecvOk, Suc_RecvContinue or Err_CheckCrc; a bad header is handled
	 * by clearing the buffer instead.
	 */
	protected static final int Suc_RecvOk = 1;
	protected static final int Suc_RecvContinue = 0;
	protected static final int Err_CheckCrc = 3;
	protected static final int Err_CheckHead = 2;

	protected String mAddr = "";
	
	/**
	 * 0 means no reply yet; any other value ends the wait in recvCmdResult.
	 */
	protected int mResult = 0;
	/**
	 * mPos counts bytes received into mData; mDataLen is the frame's length field, 0 until the
	 * header has been parsed.
	 */
	protected int mPos = 0;
	protected int mDataLen = 0;
	
	/**
	 * Receive buffer; a frame longer than 3000 bytes cannot be held.
	 */
	protected byte[] mData = new byte[3000];
	public  InvsIdCard mInvsIdCard = null;
	
	protected BluetoothAdapter mBltAdapter;
	protected IClientCallBack mCallback = null;
	/**
	 * The write lock guards mData, mPos, mDataLen and mResult between the receive thread and
	 * clearData.
	 */
	protected ReentrantReadWriteLock mRxLock = new ReentrantReadWriteLock();
	
	public class BaseThread extends Thread{
		public boolean mOver = false;
		public BaseThread(){mOver = false;}
		/**
		 * True once over() ran or the calling thread was interrupted; Thread.interrupted also
		 * clears that interrupt flag.
		 */
		public boolean isOver(){	
			return this.interrupted() || mOver;
		}
		public void over(){
			this.interrupted();
			mOver = true;
		}	
	}
	protected void callOnBtState(boolean is_connect){
		if (mCallback != null) {
			mCallback.onBtState(is_connect);
		}
	}
	protected void clearData() {
		mRxLock.writeLock().lock();
		mPos = 0;
		mDataLen = 0;
		mResult = 0;
		mRxLock.writeLock().unlock();
	}
	
	//命令结果检测
	int checkData() {
		int iStat = Suc_RecvContinue;
		if (mPos < 5) {
			mDataLen = 0;
		} else {
			if ((mDataLen == 0) && (mPos >= 7)) {
				if (InvsUtil.checkHead(mData) == false) {
					// The receiver already holds the write lock here; the lock is reentrant, so
					// clearData can take it again.
					clearData();
					return Suc_RecvContinue;
				}
				int iLow = mData[6] & 0xff;
				int iHight = (mData[5] & 0xff) << 8;
				mDataLen = (iLow + iHight);
			}
			if (mPos - 7 >= mDataLen) {
				int iCrc = InvsUtil.ChkSum(mData, 5, mDataLen + 2);
				iStat = (iCrc != 0) ? Err_CheckCrc : Suc_RecvOk;
			}
		}
		return iStat;
	}	
	
	//轮询等待数据结果
	private int recvCmdResult(int timeOut) {
		// Checks every 100 ms; a 500 ms timeout allows about five checks, and a nonzero result
		// returns at once.
		long iTick = SystemClock.uptimeMillis();
		while (SystemClock.uptimeMillis() - iTick < timeOut) {
			SystemClock.sleep(100);
			if (mResult != 0) { return mResult; }
		}
		return mResult;
	}

	

	//提交命令
	protected int sendCmd(int cmd, int timeOut) {
		// Clearing first keeps a late reply to the previous command from being taken for this one.
		clearData();
		byte[] sData = InvsUtil.getCmdData(cmd, mParam);
		// -1 means the frame could not be written.
		if (sendCmdData(sData) == false){return -1;}
		return recvCmdResult(timeOut);
	}
	public int findCardCmd() {
		return sendCmd(4, 500);
	}
	public int selCardCmd() {
		return sendCmd(5, 500);
	}
	public boolean wakeupCmd() {
		int iCmd = sendCmd(23, 500);
		// 0x90 is the success status the reader returns.
		if (iCmd == 0x90) {
			return true;
		}
		else{
			return false;
		}
	}
	public String readPhoto() {
		// Reuses photo bytes cached by the last card read; otherwise it reads the card and returns
		// an empty string on failure.
		if (mWlt == null) {
			int iCmd = readCardCmd(false);
			if (iCmd != 0x90) {
				return "";
			}
		}
		return Base64.encodeToString(mWlt, Base64.DEFAULT);
	}
	/**
	 * With bId the 8-byte card id is fetched first (returning 0 if that fails) and attached to the
	 * result. On 0x90 the reply in mData is parsed into mInvsIdCard and the photo bytes are cached
	 * in mWlt.
	 */
	public int readCardCmd(boolean bId) {
		int iCmd = 0;
		mWlt = null; 
		byte[] id = null;
		byte[] key = null;
		boolean desRead = false;
		if (bId) {
			id = getCardId();
			if (id == null) {
				return iCmd;
			}
		}
		if (desRead) {
			key = getKey();
			if (key == null) {
				return iCmd;
			}
			iCmd = sendCmd(22, 2500);
		} else {
			iCmd = sendCmd(6, 2500);
		}
		if (iCmd != 0x90) {
			return iCmd;
		}
		if (desRead) {
			try {
				InvsDes3 des = new InvsDes3();
				byte[] sBuffer = new byte[256];
				System.arraycopy(mData, 14, sBuffer, 0, sBuffer.length);
				byte[] sOut = InvsDes3.des3DecodeCBC(key, null, sBuffer);
				System.arraycopy(sOut, 0, mData, 14, sOut.length);
			} catch (Exception e) {
				return 0;
			}
		}
		mInvsIdCard = InvsUtil.IdCardByte2String(mData);
		mInvsIdCard.id = id;
		mWlt = mInvsIdCard.wlt;
		return iCmd;
	}	
	public InvsIdCard readCard() {
		int iCmd = readCardCmd(false);
		if (iCmd == 0x90) {
			return mInvsIdCard;
		}
		return null;
	}
	public InvsIdCard readCard1() {
		int iCmd = readCardCmd(true);
		if (iCmd == 0x90) {
			return mInvsIdCard;
		}
		return null;
	}
	/**
	 * Sends command 7 without fetching a card id and parses the reply the same way on success.
	 */
	public int readCard1Cmd() {
		mWlt = null;
		int iCmd = sendCmd(7, 2500);
		if (iCmd == 0x90) {
			mInvsIdCard = InvsUtil.IdCardByte2String(mData);
			mWlt = mInvsIdCard.wlt;
		}
		return iCmd;
	}
	/**
	 * getKey stores the key in mParam, and that key later encrypts the XML. The map always carries
	 * resultFlag (0 or -1), errorMsg, mac and resultContent. On success resultContent is the
	 * Base64 text of the 3DES-CBC-encrypted UTF-8 XML.
	 */
	public Map readCert() {
		mWlt = null;

		Map map = new HashMap();
		if (getKey() == null) {
			map.put("resultFlag",-1);
			String szRet = "失败";
			map.put("errorMsg", szRet);
			map.put("mac",mAddr);
			map.put("resultContent",null);
			return map;
		}
		int iCmd = readCard1Cmd();
		if (iCmd != 0x90) {
			map.put("resultFlag",-1);
			String szRet = "失败";
			map.put("errorMsg", szRet);
			map.put("mac",mAddr);
			map.put("resultContent",null);
			return map;
		}

		map.put("resultFlag",0);
		String szRet = "成功";
		map.put("errorMsg", szRet);
		map.put("mac",mAddr);
		map.put("org","INVS");

		szRet = "<certificate>\r\n";
		szRet += "<partyName>" + mInvsIdCard.name + "</partyName>\r\n";
		String gender = "0";
		// Gender is "1" only when the sex field matches that label ignoring case; any other value
		// gives "0".
		if (mInvsIdCard.sex.equalsIgnoreCase("男")) {
			gender = "1";
		}
		szRet += "<gender>" + gender + "</gender>\r\n";
		szRet += "<nation>" + mInvsIdCard.nation + "</nation>\r\n";
		szRet += "<bornDay>" + mInvsIdCard.birth + "</bornDay>\r\n";
		szRet += "<certAddress>" + mInvsIdCard.address + "</certAddress>\r\n";
		szRet += "<certNumber>" + mInvsIdCard.idNo + "</certNumber>\r\n";
		szRet += "<certOrg>" + mInvsIdCard.police + "</certOrg>\r\n";
		String sBegin = mInvsIdCard.start;
		szRet += "<effDate>" + sBegin + "</effDate>\r\n";
		String sEnd = mInvsIdCard.end;
		szRet += "<expDate>" + sEnd + "</expDate>\r\n";
		szRet += "<identityPic>" + Base64.encodeToString(mInvsIdCard.wlt, Base64.DEFAULT) + "</identityPic>\r\n";
		szRet += "</certificate>\r\n";
		
		try{
				InvsDes3 des = new InvsDes3();
				// mParam still holds the key fetched at the start, since readCard1Cmd does not
				// replace it.
				byte[] data = des.des3EncodeCBC(mParam, null, szRet.getBytes("utf8"));
				szRet = Base64.encodeToString(data, Base64.DEFAULT);
		}
		catch(Exception e){
			map.put("resultFlag",-1);
			szRet = "fail";
			map.put("errorMsg", szRet);
			map.put("mac",mAddr);
			map.put("resultContent",null);
			return map;
		}	
		map.put("resultContent",szRet);
		return map;
	}
	public int readAppCmd() {
		return sendCmd(15, 500);
	}
	/**
	 * Only 16-byte keys are accepted. The key is stored in mParam before sending so getCmdData can
	 * put it into the frame.
	 */
	public boolean setKey(byte[] key) {
		boolean bOk = false;
		if (key.length == 16) {
			setParam(key);
			int iCmd = sendCmd(20, 1500);
			if (iCmd == 0x90) {
				bOk = true;
			}
		}
		return bOk;
	}
	public byte[] getKey() {
		int iCmd = sendCmd(21, 1500);
		if (iCmd == 0x90) {
			// The key is mDataLen - 4 bytes at offset 10; the check keeps the copy inside mData.
			// Example: mDataLen 20 gives a 16-byte key from mData[10..25].
			if (mDataLen < 4 || mDataLen - 4 > mData.length - 10) {
				return null;
			}
			mParam = new byte[mDataLen - 4];
			System.arraycopy(mData, 10, mParam, 0, mParam.length);
			return mParam;
		}
		return null;
	}
	public byte[] getCardId() {
		int iCmd = sendCmd(18, 1500);
		if (iCmd == 0x90) {
			// Replaces mParam with the 8-byte id, dropping any key held there.
			mParam = new byte[8];
			System.arraycopy(mData, 10, mParam, 0, 8);
			return mParam;
		}
		return null;
	}
	/**
	 * Reads 16 bytes from iPos as little-endian numbers: two 16-bit values, then three 32-bit
	 * values, joined with '-'. Bytes 01 02 give 513. Using long with the (long) cast before << 24
	 * keeps a top byte of 0x80 at 2147483648 instead of a negative int.
	 */
	private String SamID_Caculate(byte[] SamID, int iPos){
		long iTmp;
		long iLow;
		long iHight;
		String szResult;
		iLow = SamID[iPos+0] & 0xff;
		iHight = (SamID[iPos+1] & 0xff) << 8;
		iTmp = (iHight + iLow);
		szResult = Long.toString(iTmp);
		szResult += "-";
		iLow = SamID[iPos+2] & 0xff;
		iHight = (SamID[iPos+3] & 0xff) << 8;
		iTmp = (iHight+iLow);
		szResult += Long.toString(iTmp);
		szResult += "-";
		iLow = SamID[iPos+4] & 0xff;
		iHight = (SamID[iPos+5] & 0xff) << 8;
		iTmp = (iHight + iLow);
		iLow= (SamID[iPos+6] & 0xff) << 16;
		iHight = (long) (SamID[iPos+7] & 0xff) << 24;			
		iTmp = (iTmp + iHight + iLow);
		szResult += Long.toString(iTmp);
		szResult += "-";
		iLow = SamID[iPos+8] & 0xff;
		iHight = (SamID[iPos+9] & 0xff) << 8;
		iTmp = (iHight + iLow);
		iLow= (SamID[iPos+10] & 0xff) << 16;
		iHight = (long) (SamID[iPos+11] & 0xff) << 24;
		iTmp = (iTmp + iHight + iLow);				
		szResult += Long.toString(iTmp);
		szResult += "-";
		iLow = SamID[iPos+12] & 0xff;
		iHight = (SamID[iPos+13] & 0xff) << 8;
		iTmp = (iHight + iLow);
		iLow= (SamID[iPos+14] & 0xff) << 16;
		iHight = (long) (SamID[iPos+15] & 0xff) << 24;
		iTmp = (iTmp + iHight + iLow);				
		szResult += Long.toString(iTmp);
		return szResult;
	}
	/**
	 * Returns null, not an empty string, when the command fails.
	 */
	public String readSamid() {
		String sSamId = "";
		int iCmd = sendCmd(17, 1500);
		if (iCmd == 0x90) {
			sSamId = SamID_Caculate(mData, 10);
			return sSamId;
		}
		return null;
	}	
	/**
	 * Last single-byte reply value stored by testDev or readBat.
	 */
	protected int mValue = 0;
	public boolean testDev() {
		int iCmd = sendCmd(16, 500);
		if (iCmd == 0x90) {
			mValue = (mData[10] & 0xff);
			return true;
		}
		return false;
	}	
	public int readBat() {
		int iCmd = sendCmd(8, 500);
		if (iCmd == 0x90) {
			mValue = (mData[10] & 0xff);
			return mValue;
		}
		return -1;
	}

	public void setCallBack(IClientCallBack cb) {
		this.mCallback = cb;
	}
	protected byte[] mParam = null;
	protected byte[] mWlt = null;
	private byte[] mSamId = new byte[16];
	public void setParam(byte[] amParam) {
		this.mParam = amParam;
	}
	
	/**
	 * Transport hooks: the subclass closes its link and writes raw frames.
	 */
	protected abstract void disconnectBt();	
	protected abstract boolean sendCmdData(byte[] sBuffer);	
}
