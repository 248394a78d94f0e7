/*
 * Holds the server chosen for a read and at most one open socket to it. open() closes any old
 * socket, reports state 5, connects with TCP_NODELAY, and reports 6 only after the connect
 * succeeds. setServer(), reset() and release() all close the socket, and the server choice
 * survives a reset so the same server can be tried again.
 */
package com.renletro.reader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 对一台解码服务器的连接尝试：连接超时 4 秒，读超时 7 秒。
 */
public class ServerAttempt {

	private static final int CONNECT_TIMEOUT = 4000;
	private static final int READ_TIMEOUT = 7000;

	private final StateListener stateListener;
	private ReaderServerInfo server;
	private Socket socket;

	public ServerAttempt(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * 换到另一台服务器，原有连接关闭
	 */
	public synchronized void setServer(ReaderServerInfo server) {
		release();
		this.server = server;
	}

	public synchronized ReaderServerInfo currentServer() {
		return server;
	}

	public ReaderServerInfo getServer() {
		return currentServer();
	}

	/**
	 * 连接当前服务器
	 */
	public synchronized Socket open() throws IOException {
		release();
		if (server == null) {
			throw new IOException("未设置服务器");
		}
		notifyState(5);
		Socket s = new Socket();
		try {
			s.setTcpNoDelay(true);
			s.setSoTimeout(READ_TIMEOUT);
			s.connect(new InetSocketAddress(server.host(), server.port()), CONNECT_TIMEOUT);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		socket = s;
		notifyState(6);
		return s;
	}

	/**
	 * 关闭连接
	 */
	public synchronized void release() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	/**
	 * 一次尝试结束后复位：关闭连接，保留当前服务器以便再试
	 */
	public void reset() {
		release();
	}

	private void notifyState(int state) {
		if (stateListener != null) {
			stateListener.stateChanged(state);
		}
	}
}
