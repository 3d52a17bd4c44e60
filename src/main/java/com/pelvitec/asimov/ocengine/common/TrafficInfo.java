/*
 * Carries byte counts for Wi-Fi, mobile and roaming traffic tagged with a TrafficType, and parcels
 * them as the type's ordinal followed by three longs.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

public class TrafficInfo implements Parcelable {
	private TrafficType  trafficType;
	private long	wifiBytes;
	private long 	mobileBytes;
	private long 	roamingBytes;
	
	TrafficInfo(Parcel in){
		int x = in.readInt();
		// The type travels as its ordinal, so reordering TrafficType constants changes how a
		// parcel decodes. An ordinal outside values() throws ArrayIndexOutOfBoundsException.
		this.trafficType = TrafficType.values()[x];
		this.wifiBytes = in.readLong();
		this.mobileBytes = in.readLong();
		this.roamingBytes = in.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Traffic type: ").append(trafficType.getLabel()).append(",");
		sb.append("WiFi Bytes: ").append(wifiBytes).append(",");
		sb.append("Mobile Bytes: ").append(mobileBytes).append(",");
		sb.append("Roaming Bytes: ").append(roamingBytes).append(",");

		return sb.toString();
	}
	
	public static final Parcelable.Creator<TrafficInfo> CREATOR = new TrafficInfoCreator();
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(trafficType.ordinal());
		out.writeLong(wifiBytes);
		out.writeLong(mobileBytes);
		out.writeLong(roamingBytes);
	}

}
