/*
 * Holds one host's profile for an app: a data category, a protocol value, a byte count and a list
 * of host names. It moves between processes as a Parcelable. writeToParcel writes the four scalars
 * and then a Bundle carrying the list, and the Parcel constructor reads them back in that order.
 * The constructor stores the list reference it is given.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppHostProfileInfo implements Parcelable {
	public AppHostProfileInfo(String host, int dataCategory, int protocols, int bytes, ArrayList<String> fqdns) {
		super();
		this.host = host;
		this.dataCategory = dataCategory;
		this.protocols = protocols;
		this.bytes = bytes;
		this.hosts = fqdns;
	}
	
	private String host;
	private int dataCategory;
	private int protocols;
	private int bytes;
	private ArrayList<String> hosts;
	
	/**
	 * 获取域名
	 * @return
	 */
	public final String getHost() {
		return host;
	}
	/**
	 * 获取数据类型
	 * @return
	 */
	public final int getDataCategory() {
		return dataCategory;
	}
	/**
	 * 获取协议号
	 * @return
	 */
	public final int getProtocols() {
		return protocols;
	}
	/**
	 * 获取字节数
	 * @return
	 */
	public final int getBytes() {
		return bytes;
	}
	
	/**
	 * 获取IP域名列表
	 * @return
	 */
	public final List<String> getHosts() {
		// Returns the list held by this object, so changes made through it show up in later
		// toString and writeToParcel calls.
		return hosts;
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("mHost:").append(host);
		sb.append(",mDataCategory:").append(dataCategory);
		sb.append(",mProtocols:").append(protocols);
		sb.append(",mBytes:").append(bytes);
		
		if(hosts != null) {
			sb.append("[");
			for (String h : hosts) {
				sb.append(h).append(";");
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
	public static final Parcelable.Creator<AppHostProfileInfo> CREATOR = new AppHostProfileInfoCreator();
	
	public AppHostProfileInfo(Parcel in) {
		super();
		this.host = in.readString();
		this.dataCategory = in.readInt();
		this.protocols = in.readInt();
		this.bytes = in.readInt();
		
		Bundle b = in.readBundle();
		// The list rides inside a Bundle as a Serializable under APP_HOST_PROFILE_INFO_KEY, so
		// reader and writer must use that same key.
		this.hosts = (ArrayList) b.getSerializable(APP_HOST_PROFILE_INFO_KEY);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	private static final String APP_HOST_PROFILE_INFO_KEY = "APP_HOST_PROFILE_INFO_KEY";
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(host);
		dest.writeInt(dataCategory);
		dest.writeInt(protocols);
		dest.writeInt(bytes);
		
		Bundle b = new Bundle();
		b.putSerializable(APP_HOST_PROFILE_INFO_KEY, hosts);
		dest.writeBundle(b);
	}
}
