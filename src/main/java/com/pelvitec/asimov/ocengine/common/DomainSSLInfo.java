/*
 * Pairs a domain name with an sslFlag whose named values are OPT_ENABLED (0) and OPT_DISABLED (1).
 * They are parceled as a string then an int, the same order the Parcel constructor reads them.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DomainSSLInfo implements Parcelable {
	public static final int OPT_ENABLED = 0;
	public static final int OPT_DISABLED = 1;

	public String domain;

	public int sslFlag;

	/**
	 * Leaves domain null and sslFlag 0, which equals OPT_ENABLED.
	 */
	public DomainSSLInfo() {
	}

	public DomainSSLInfo(final String domain, final int sslFlag) {
		this.sslFlag = sslFlag;
		this.domain = domain;
	}
	
	public DomainSSLInfo(Parcel in) {
		this.domain = in.readString();
		this.sslFlag = in.readInt();
	}
	
	public static final Parcelable.Creator<DomainSSLInfo> CREATOR = new DomainSSLInfoCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(domain);
		dest.writeInt(sslFlag);
	}
}
