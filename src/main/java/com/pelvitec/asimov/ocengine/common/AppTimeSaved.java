package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Minutes one app was in use and minutes the optimization saved it, over a queried period. The
 * package name "AllApps" carries the totals.
 */
public class AppTimeSaved implements Parcelable {
	public String packageName;
	public int usedMinutes;
	public int savedMinutes;

	public AppTimeSaved(String packageName, int usedMinutes, int savedMinutes) {
		super();
		this.packageName = packageName;
		this.usedMinutes = usedMinutes;
		this.savedMinutes = savedMinutes;
	}

	/**
	 * Reads packageName, usedMinutes and savedMinutes in the order writeToParcel writes them.
	 */
	AppTimeSaved(Parcel source) {
		this.packageName = source.readString();
		this.usedMinutes = source.readInt();
		this.savedMinutes = source.readInt();
	}

	public static final Parcelable.Creator<AppTimeSaved> CREATOR = new AppTimeSavedCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeInt(usedMinutes);
		dest.writeInt(savedMinutes);
	}
}
