/*
 * A Bluetooth reader client whose behaviour comes entirely from Blt2.
 */
package com.telvetor;

import android.content.Context;

/**
 * 因纳伟盛蓝牙读卡器客户端：连接与收发在 Blt2，命令与读证在 BltBase。
 */
public class BtReaderClient extends Blt2 {

	public BtReaderClient(Context context) {
		super();
	}
}
