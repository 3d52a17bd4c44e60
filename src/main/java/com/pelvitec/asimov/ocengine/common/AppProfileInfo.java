/*
 * Describes one app's version profile plus a list of AppProfileChange entries appended through
 * addChange. The profile holds an id, a name, the current version with its timestamp, a version
 * count and the first-version timestamp. It crosses processes as a Parcelable. writeToParcel
 * writes the six scalars in order, then a Bundle with the change list, and the Parcel constructor
 * reads them back the same way. Carrying the list in the Bundle relies on AppProfileChange being
 * Serializable.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppProfileInfo implements Parcelable {
	public AppProfileInfo(int appId, String appName, String version, long currentVersionTimestamp, int totalVersions,
			long firstVersionTimestamp) {
		super();
		this.appId = appId;
		this.appName = appName;
		this.version = version;
		this.currentVersionTimestamp = currentVersionTimestamp;
		this.totalVersions = totalVersions;
		this.firstVersionTimestamp = firstVersionTimestamp;
		
		// Starts with an empty list so addChange works on a freshly built object.
		this.changes = new ArrayList<AppProfileChange>();
	}
	
	public AppProfileInfo(Parcel in) {
		super();
		this.appId = in.readInt();
		this.appName = in.readString();
		this.version = in.readString();
		this.currentVersionTimestamp = in.readLong();
		this.totalVersions = in.readInt();
		this.firstVersionTimestamp = in.readLong();
		Bundle b = in.readBundle();
		// The list is rebuilt from the Bundle under APP_PROFILE_CHANGE_INFO_KEY; it comes back
		// null if that key is absent.
		this.changes = (ArrayList) b.getSerializable(APP_PROFILE_CHANGE_INFO_KEY);
	}

	private int appId;
	private String appName;
	private String version;
	private long currentVersionTimestamp;
	private int totalVersions;
	private long firstVersionTimestamp;
	private ArrayList<AppProfileChange> changes;
	
	/**
	 * 获取应用标识
	 * @return
	 */
	public final int getAppId() {
		return appId;
	}
	
	/**
	 * Appends without any duplicate check, so equal changes can appear more than once.
	 */
	public final void addChange(AppProfileChange s) {
		changes.add(s);
	}
	
	/**
	 * 获取应用名
	 * @return
	 */
	public final String getAppName() {
		return appName;
	}
	/**
	 * 获取当前版本
	 * @return
	 */
	public final String getVersion() {
		return version;
	}
	
	/**
	 * 获取首版本时间
	 * @return
	 */
	public final long getFirstVersionTimestamp() {
		return firstVersionTimestamp;
	}
	
	/**
	 * 获取总版本数
	 * @return
	 */
	public final int getTotalVersions() {
		return totalVersions;
	}
	/**
	 * 获取应用变化规则
	 * @return
	 */
	public final List<AppProfileChange> getChanges() {
		return changes;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AppId:").append(appId);
		sb.append("AppName:").append(appName);
		sb.append(",CVersion:").append(version);
		sb.append(",CurrentVersionTimestamp:").append(currentVersionTimestamp);
		sb.append(",TotalVersions:").append(totalVersions);
		sb.append(",FirstVersionTimestamp:").append(firstVersionTimestamp);
		
		// Changes print between brackets, each followed by ";"; a null list prints nothing here.
		if(changes != null) {
			sb.append("[");
			for (AppProfileChange c : changes) {
				sb.append(c).append(";");
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
	public static final Parcelable.Creator<AppProfileInfo> CREATOR = new AppProfileInfoCreator();
	@Override
	public int describeContents() {
		return 0;
	}
	
	private static final String APP_PROFILE_CHANGE_INFO_KEY = "APP_PROFILE_CHANGE_INFO_KEY";
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor: int, string, string, long, int, long, then
		// the Bundle.
		dest.writeInt(appId);
		dest.writeString(appName);
		dest.writeString(version);
		dest.writeLong(currentVersionTimestamp);
		dest.writeInt(totalVersions);
		dest.writeLong(firstVersionTimestamp);
		
		Bundle b = new Bundle();
		b.putSerializable(APP_PROFILE_CHANGE_INFO_KEY, changes);
		dest.writeBundle(b);
	}

}
