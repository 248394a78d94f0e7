/*
 * Bluetooth RFCOMM transport for the reader protocol in BltBase. connectBt checks the address,
 * turns the adapter on, builds a socket and connects it on a helper thread while the caller polls.
 * It then starts RecvThread, which reads into the shared mData buffer under mRxLock and sets
 * mResult from checkData. sendCmdData writes frames to the socket, and the base class's command
 * methods poll mResult for the reply.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class Blt2 extends BltBase{
	/**
	 * Connection state: 0 while pending, 1 once connect succeeded, -1 on failure. The helper
	 * thread in connSock writes it and the polling loop reads it.
	 */
	private int mConnect = 0;
	private BluetoothSocket mSocket = null;
	private OutputStream os = null;
	private InputStream is = null;
	/**
	 * A new receiver is created on each successful connectBt; the thread sets this to null itself
	 * when a read fails.
	 */
	RecvThread mRecvThread;
	
	public Blt2(){
		mRecvThread= null;		
	}

	/**
	 * Returns false only when the device has no adapter. enable() is only requested, not awaited,
	 * so the adapter may still be switching on when this returns true.
	 */
	public boolean initialize(){
		mBltAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBltAdapter == null) {
			return false;
		}
		if (!mBltAdapter.isEnabled()) {
			mBltAdapter.enable();
		}
		return true;
	}
	private boolean initSock1(BluetoothDevice dev) {
		try {
			// Looks up createRfcommSocket(int) by reflection and opens channel 1; any exception
			// returns false.
			Method m = dev.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
			mSocket = (BluetoothSocket) m.invoke(dev, Integer.valueOf(1));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	//mAddr 转换成蓝牙Socket对象
	private boolean initSock(String addr) {
		boolean bOk = false;
		BluetoothDevice dev = null;
		// An ongoing discovery slows down RFCOMM connects, so it is stopped before the socket is
		// built.
		mBltAdapter.cancelDiscovery();
		dev = mBltAdapter.getRemoteDevice(addr);
		try {
			// If the service-record socket cannot be created, the reflective channel-1 socket is
			// tried instead.
			mSocket = dev.createInsecureRfcommSocketToServiceRecord(InvsUid.MY_UUID);
			bOk = true;
		} catch (Exception ex) {
			bOk = false;
		}
		if (!bOk) {
			bOk = initSock1(dev);
		}
		return bOk;
	}
	//通过蓝牙Socket 连接设备
	private boolean connSock() {
		boolean bOk = false;
		// connect() blocks, so it runs on its own thread while this method polls mConnect with a
		// time limit.
		Thread mBlkThread = new Thread(){
			public void run(){
				try {
					mSocket.connect();
					mConnect = 1;
				} catch (Exception ex) {
					mConnect = -1;
				}
			}
		};
		mBlkThread.start();
		mConnect = 0;
		int iCount = 0;
		for(;;){
			// Polls every 150 ms; after 101 polls with no result (about 15 s) it gives up, leaving
			// the connect thread running and returning false.
			SystemClock.sleep(150);
            if (mConnect == 0){
            	iCount++;
            	if (iCount > 100){
            		break;
            	}
            }
            else{
            	break;
            }
		}
		// Streams are only fetched after a successful connect (mConnect == 1); a failure there
		// also returns false.
		if (mConnect != 0 && mConnect != -1){
			try {
                os = mSocket.getOutputStream();
                is = mSocket.getInputStream();
                bOk =  true;
            } catch (Exception e) { }			
		}
		return bOk;
	}
	public void disconnectBt(){
		// The write lock keeps RecvThread from touching shared state during teardown; clearing
		// mWlt makes readPhoto read the card again.
		mRxLock.writeLock().lock();
		if (mSocket != null) {
			try {
				if (os != null){os.close();}
				if (is != null){is.close();}
				mSocket.close();
			} catch (Exception ex) {}
		}
        os = null;
        is = null;
        mSocket = null;
        mWlt = null;
		mRxLock.writeLock().unlock();		
	}
	
	public boolean connectBt(String addr) {
		boolean bOk = false;
		mWlt = null;
		// Null input is rejected; checkBluetoothAddress then rejects any string that is not in
		// address format.
		if ( (addr == null) || (addr == "") ) {
			return bOk;
		}
		if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
			return bOk;
		}
		mAddr = addr;
		String s = addr;
		// mAddr keeps the address as given, but the socket uses a rewritten prefix:
		// "00:0E:0B:12:34:56" gives substring(8) ":12:34:56", so the connect address is
		// "00:0E:0E:12:34:56".
		if (addr.indexOf("00:0E:0B") == 0) {
			s = new StringBuilder("00:0E:0E").append(addr.substring(8)).toString();
		}
		// Short-circuit order: adapter, then socket, then connection; the first failure skips the
		// rest and no receiver is started.
		if (!initialize() || !initSock(s) || !connSock()) {
			return bOk;
		}
		mRecvThread = new RecvThread();
		mRecvThread.start();
		return true;
	}	
	/**
	 * Any write error, including os being null after a disconnect, is caught and reported as
	 * false.
	 */
	protected boolean sendCmdData(byte[] sBuffer) {
		boolean bOk = false;
		try {
			os.write(sBuffer, 0, sBuffer.length);
			bOk = true;
		} catch (Exception ex) {
		}		
		return bOk;
	}		
	//接收数据线程 检测连接状态 检测连接是否成功
	public class RecvThread extends BaseThread {
		public RecvThread(){super();}
		/**
		 * Reports connected, reads until over() or an interrupt, then reports disconnected.
		 */
		public void run(){
			callOnBtState(true);
			while(!isOver()){
				this.recvData();
			}
			callOnBtState(false);
		}
		int m_iBufLen = 1024 * 4;
		/**
		 * Blocks in read, then appends the chunk at mPos under the write lock. A chunk that does
		 * not fit resets mPos to 0 and is dropped: with mPos 2990 and 20 bytes, 20 > 10, so the
		 * buffer restarts empty. A read returning 0 or -1 also resets mPos.
		 */
		public void recvData(){
			try{	
				byte[] sBuffer = new byte[m_iBufLen];
				int iRecvLen = is.read(sBuffer, 0, m_iBufLen);
				mRxLock.writeLock().lock();
				if(iRecvLen > 0){
					if (iRecvLen > mData.length - mPos) {
						mPos = 0;
					}
					else {
						System.arraycopy(sBuffer, 0, mData, mPos, iRecvLen);
						mPos += iRecvLen;
					}
				}
				else{
					mPos = 0;
				}
				// Setting mResult nonzero ends recvCmdResult's wait: the status byte at mData[9]
				// on a complete frame, or 65 on a checksum error.
				int iStat = checkData();
				switch(iStat){
				case Suc_RecvOk: mResult = mData[9] & 0xff; break;								
				case Err_CheckCrc: mResult = 65; break;
				case Suc_RecvContinue: break;				
				}
				mRxLock.writeLock().unlock();
			}
			catch(Exception ex){
				mRxLock.writeLock().lock();
				mResult = -1;
				mRecvThread = null;
				os = null;
		        is = null;
		        mSocket = null;
				mRxLock.writeLock().unlock();
				over();
			}
		}		
	}	
}
