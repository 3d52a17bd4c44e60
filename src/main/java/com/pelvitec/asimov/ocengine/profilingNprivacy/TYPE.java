/*
 * Rule categories. Each ordinal is both the int written to a Parcel and the index AppMgr passes to
 * OCEngine, so the order of the constants matters.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

public enum TYPE implements Parcelable {
	Profiling, Privacy,

    SSL_intercept, SSL_intercept_pattern;

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<TYPE> CREATOR = new TypeCreator();
}
