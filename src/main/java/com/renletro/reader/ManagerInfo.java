/*
 * Fluent settings holder. Each property has a getter named after it and a setter of the same name
 * that returns this for chaining, except signRandom, which uses a void setSignRandom. Strings
 * start empty and both collections start as empty lists, so an unset value reads as empty rather
 * than null. Setters store the reference they are given.
 */
package com.renletro.reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 读卡账户设置。
 * key：证件数据的解密密钥（十六进制），为空时读卡器不解码，服务器结果原样交回（originalStringNotDecode）；
 * accessAccount：china_mobile、unicom_china 或 china_telecom；
 * host：账户自有服务器，"host:port" 以逗号分隔；theSetServer：第 0 个为读卡前交换密钥的服务器。
 * token、redisIp、busiSerial、signRandom、deviceSn 在开启读卡会话时交给服务器。
 */
public class ManagerInfo {

	private String key = "";
	private boolean authorise = false;
	private String accessAccount = "";
	private String host = "";
	/**
	 * Replaced wholesale by its setter; nothing here adds to or copies the collection.
	 */
	private Collection<ReaderServerInfo> preferServers = new ArrayList<ReaderServerInfo>();
	/**
	 * Raw List, so its element type is not checked here.
	 */
	private List theSetServer = new ArrayList();
	private String signRandom = "";
	private String deviceSn = "";
	private String token = "";
	private String redisIp = "";
	private String busiSerial = "";

	public String key() {
		return key;
	}

	public ManagerInfo key(String key) {
		this.key = key;
		return this;
	}

	public boolean authorise() {
		return authorise;
	}

	public ManagerInfo authorise(boolean authorise) {
		this.authorise = authorise;
		return this;
	}

	public String accessAccount() {
		return accessAccount;
	}

	public ManagerInfo accessAccount(String accessAccount) {
		this.accessAccount = accessAccount;
		return this;
	}

	public String host() {
		return host;
	}

	public ManagerInfo host(String host) {
		this.host = host;
		return this;
	}

	public Collection<ReaderServerInfo> preferServers() {
		// Returns the stored collection itself, so changes made through it alter this object.
		return preferServers;
	}

	public ManagerInfo preferServers(Collection<ReaderServerInfo> preferServers) {
		this.preferServers = preferServers;
		return this;
	}

	public List theSetServer() {
		return theSetServer;
	}

	public ManagerInfo theSetServer(List servers) {
		this.theSetServer = servers;
		return this;
	}

	/**
	 * Not chainable, unlike the other setters.
	 */
	public void setSignRandom(String signRandom) {
		this.signRandom = signRandom;
	}

	public String signRandom() {
		return signRandom;
	}

	public String deviceSn() {
		return deviceSn;
	}

	public ManagerInfo deviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
		return this;
	}

	public String token() {
		return token;
	}

	public ManagerInfo token(String token) {
		this.token = token;
		return this;
	}

	public String redisIp() {
		return redisIp;
	}

	public ManagerInfo redisIp(String redisIp) {
		this.redisIp = redisIp;
		return this;
	}

	public String busiSerial() {
		return busiSerial;
	}

	public ManagerInfo busiSerial(String busiSerial) {
		this.busiSerial = busiSerial;
		return this;
	}
}
