package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Minutes one app was in use and minutes the optimization saved it between startTime and endTime
 * (milliseconds). The package name "AllApps" carries the totals. The fields are public and
 * mutable because the merging code adds later entries into the first one.
 */
public class AppTimeSavedDetail implements Parcelable {
	public String packageName;
	public int usedMinutes;
	public int savedMinutes;
	public long startTime;
	public long endTime;

	public AppTimeSavedDetail(String packageName, int usedMinutes, int savedMinutes, long startTime, long endTime) {
		super();
		this.packageName = packageName;
		this.usedMinutes = usedMinutes;
		this.savedMinutes = savedMinutes;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	AppTimeSavedDetail(Parcel source) {
		this.packageName = source.readString();
		this.usedMinutes = source.readInt();
		this.savedMinutes = source.readInt();
		this.startTime = source.readLong();
		this.endTime = source.readLong();
	}

	public static final Parcelable.Creator<AppTimeSavedDetail> CREATOR = new AppTimeSavedDetailCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeInt(usedMinutes);
		dest.writeInt(savedMinutes);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
	}
}
