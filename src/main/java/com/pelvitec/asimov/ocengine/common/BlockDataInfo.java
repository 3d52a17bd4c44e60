/*
 * Records what was blocked for one app at one time: a timestamp, the app name, and a list of
 * BlockObjectInfo entries appended through addBlockObject. Each entry is a type code and a host.
 * As a Parcelable it writes time and name, then a Bundle holding the list as a Serializable. The
 * Parcel constructor reads them back in that order.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Title: BlockDataInfo
 * @Description: 被屏蔽数据信息
 * 
 */
public class BlockDataInfo implements Parcelable {
	private long time;
	private String appName;
	private ArrayList<BlockObjectInfo> blockObjects;
	
	public BlockDataInfo(long time, String appName) {
		this(time, appName, new ArrayList<BlockObjectInfo>());
	}
	
	/**
	 * The public time-and-name constructor funnels here and always supplies a fresh empty list.
	 */
	private BlockDataInfo(long time, String appName, ArrayList<BlockObjectInfo> objects) {
		super();
		this.time = time;
		this.appName = appName;
		this.blockObjects = objects;
	}
	
	/**
	 * 获取被屏蔽时间戳
	 * @return
	 */
	public final long getTime() {
		return time;
	}
	
	/**
	 * Wraps the pair in a new BlockObjectInfo and appends it. Nothing is checked for duplicates,
	 * even though BlockObjectInfo defines equals.
	 */
	public final void addBlockObject(int type, String host) {
		blockObjects.add(new BlockObjectInfo(type, host));
	}
	
	/**
	 * 是被屏蔽应用
	 * @return
	 */
	public final String getAppName() {
		return appName;
	}
	/**
	 * 获取被屏蔽对象
	 * @return
	 */
	public final ArrayList<BlockObjectInfo> getBlockObjects() {
		return blockObjects;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Time:").append(time);
		sb.append(",App:").append(appName);
		if(blockObjects != null) {
			sb.append("[");
			for (BlockObjectInfo o : blockObjects) {
				sb.append(o);
				sb.append(";");
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
	public BlockDataInfo(Parcel in) {
		super();
		this.time = in.readLong();
		this.appName = in.readString();
		
		Bundle b = in.readBundle();
		// The list comes back from the Bundle under BLOCK_OBJECT_INFO_KEY, the key writeToParcel
		// also uses.
		this.blockObjects = (ArrayList) b.getSerializable(BLOCK_OBJECT_INFO_KEY);
	}

	public static final Parcelable.Creator<BlockDataInfo> CREATOR = new BlockDataInfoCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	private static final String BLOCK_OBJECT_INFO_KEY = "BLOCK_OBJECT_INFO_KEY";
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(time);
		dest.writeString(appName);
		
		Bundle b = new Bundle();
		b.putSerializable(BLOCK_OBJECT_INFO_KEY, blockObjects);
		dest.writeBundle(b);
	}

}
