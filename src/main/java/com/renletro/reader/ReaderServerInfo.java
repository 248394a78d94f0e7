/*
 * Holds one server host and port and parses them from "host:port" text.
 */
package com.renletro.reader;

/**
 * 解码服务器地址
 */
public class ReaderServerInfo {

	private final String host;
	private final int port;

	public ReaderServerInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * 由 "host:port" 得到；格式不对时返回 null
	 */
	public static ReaderServerInfo parse(String address) {
		if (address == null) {
			return null;
		}
		String s = address.trim();
		int i = s.lastIndexOf(':');
		if (i <= 0 || i == s.length() - 1) {
			return null;
		}
		try {
			return new ReaderServerInfo(s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
