/*
 * Record of one observed endpoint for an app: host, port, protocol value, data category and
 * timestamp. Values are set only in the constructor, since there are no setters. It is
 * Serializable, which lets AppProfileInfo carry a list of these inside a Bundle.
 */
package com.pelvitec.asimov.ocengine.common;

import java.io.Serializable;

/**
 * @Title: AppProfileChange
 * @Description: 应用行为性能结构
 * 
 */
public final class AppProfileChange implements Serializable  {

	/** 服务器域名或IP */
	private String host;
	/** 服务器端口号 */
	private short port;
	/** 协议号 */
	private short protocol;
	/** 数据类型 */
	private int dataCategory;
	/** 时间戳 */
	private long timestamp;

	public AppProfileChange(String host, short port, short protocol, int dataCategory, long timestamp) {
		super();
		this.host = host;
		this.port = port;
		this.protocol = protocol;
		this.dataCategory = dataCategory;
		this.timestamp = timestamp;
	}

	/**
	 * 获取属性
	 * @return
	 */
	public final String getHost() {
		return host;
	}
	/**
	 * 获取端口
	 * @return
	 */
	public final short getPort() {
		return port;
	}
	/**
	 * 获取协议号
	 * @return
	 */
	public final short getProtocol() {
		return protocol;
	}
	/**
	 * 获取应用数据类型
	 * @return
	 */
	public final int getDataCategory() {
		return dataCategory;
	}
	/**
	 * 获取时间
	 * @return
	 */
	public final long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Two changes are equal only when all five fields match. Host is compared null-safely, so two
	 * null hosts count as equal.
	 */
	@Override
	public final boolean equals(Object o) {
		boolean ret = false;
		if(o instanceof AppProfileChange) {
			AppProfileChange info = (AppProfileChange) o;
			if( ((host == null && info.host == null) || (host != null && host.equals(info.host)))
					&& port == info.port && protocol == info.protocol
					&& dataCategory == info.dataCategory && timestamp == info.timestamp)
				ret = true;
			
		}
		return ret;
	}
	
	@Override
	public final String toString() {
		// Output begins with a comma; inside AppProfileInfo.toString, entries therefore read like
		// "[,host:a,...;,host:b,...;]".
		StringBuffer sb = new StringBuffer();
		sb.append(",host:").append(host);
		sb.append(",port:").append(port);
		sb.append(",protocol:").append(protocol);
		sb.append(",dataCategory:").append(dataCategory);
		sb.append(",timestamp:").append(timestamp);
		
		return sb.toString();
	}
}
