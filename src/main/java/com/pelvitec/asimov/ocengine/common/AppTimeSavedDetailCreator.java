/*
 * Parcelable creator that rebuilds AppTimeSavedDetail through its Parcel constructor and allocates
 * AppTimeSavedDetail arrays.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class AppTimeSavedDetailCreator implements Parcelable.Creator {
	
	@Override
	public Object createFromParcel(Parcel source) {
		return new AppTimeSavedDetail(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new AppTimeSavedDetail[size];
	}

}
