/*
 * Keeps process-wide reader state in one lazily made instance: the account settings that servers()
 * turns into a server list, the index of the server last saved, a busy flag, and the single
 * broadcast receiver a reader connection has registered. The index, busy flag and receiver are
 * read and written under the instance lock; the account settings are not.
 */
package com.renletro.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 读卡服务（进程内唯一）：当前账户设置、上次成功的服务器序号、忙碌标志，以及读卡器注册的广播接收器。
 */
public class ReaderManagerService {

	private static ReaderManagerService manager;

	private ManagerInfo managerInfo;
	private int serverIndex = 0;
	private boolean busy = false;
	private Context receiverContext;
	private BroadcastReceiver receiver;

	/**
	 * Created on first call under the class lock, so every caller shares one instance.
	 */
	public static synchronized ReaderManagerService getManager() {
		if (manager == null) {
			manager = new ReaderManagerService();
		}
		return manager;
	}

	public ReaderManagerService setManagerInfo(ManagerInfo managerInfo) {
		this.managerInfo = managerInfo;
		return this;
	}

	public ManagerInfo getManagerInfo() {
		return managerInfo;
	}

	/**
	 * 账户自有服务器（ManagerInfo.host() 中的 "host:port" 列表）
	 */
	public Collection<ReaderServerInfo> servers() {
		List<ReaderServerInfo> list = new ArrayList<ReaderServerInfo>();
		if (managerInfo == null || managerInfo.host() == null) {
			return list;
		}
		// Entries are comma separated and parsed one by one; entries ReaderServerInfo.parse
		// rejects are skipped, so "a:1,bad,b:2" yields two servers.
		for (String address : managerInfo.host().split(",")) {
			ReaderServerInfo info = ReaderServerInfo.parse(address);
			if (info != null) {
				list.add(info);
			}
		}
		return list;
	}

	public synchronized int getServerIndex() {
		return serverIndex;
	}

	public synchronized void saveServerIndex(int index) {
		serverIndex = index;
	}

	public synchronized void setIsBusy(boolean busy) {
		this.busy = busy;
	}

	public synchronized boolean isBusy() {
		return busy;
	}

	/**
	 * 注册读卡器的广播接收器，之前注册的先注销
	 */
	public synchronized void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// Only one receiver is held; a new registration drops the previous one first.
		unRegisterReceiver();
		this.receiverContext = context;
		this.receiver = receiver;
		context.registerReceiver(receiver, filter);
	}

	public synchronized void unRegisterReceiver() {
		if (receiverContext != null && receiver != null) {
			receiverContext.unregisterReceiver(receiver);
		}
		receiverContext = null;
		receiver = null;
	}
}
