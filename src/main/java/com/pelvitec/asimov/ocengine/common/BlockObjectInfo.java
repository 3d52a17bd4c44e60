/*
 * A blocked target given as a type code and a host. It is Serializable, so BlockDataInfo can carry
 * a list of these inside a Bundle.
 */
package com.pelvitec.asimov.ocengine.common;

import java.io.Serializable;

/**
 * @Title: BlockObjectInfo
 * @Description: 被屏蔽对象信息
 * 
 */
public final class BlockObjectInfo implements Serializable {

	/** 类型 */
	private int type;
	/** 服务器域名或者IP */
	private String host;
	
	public BlockObjectInfo(int type, String host) {
		super();
		this.type = type;
		this.host = host;
	}
	
	/**
	 * 获取类型
	 * @return
	 */
	public final int getType() {
		return type;
	}
	public final String getHost() {
		return host;
	}
	
	/**
	 * Equal when the types match and the hosts are either both null or equal strings.
	 */
	@Override
	public final boolean equals(Object o) {
		boolean ret = false;
		if(o instanceof BlockObjectInfo) {
			BlockObjectInfo info = (BlockObjectInfo) o;
			if(this.type == info.type 
					&& ((this.host == null && info.host == null) || (this.host != null && this.host.equals(info.host))) ) {
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Type:").append(type);
		sb.append(",host:").append(host);
		return sb.toString();
	}
}
