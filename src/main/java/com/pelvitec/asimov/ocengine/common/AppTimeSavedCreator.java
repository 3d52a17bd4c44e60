/*
 * Parcelable creator that rebuilds AppTimeSaved through its Parcel constructor and allocates
 * AppTimeSaved arrays.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class AppTimeSavedCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new AppTimeSaved(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new AppTimeSaved[size];
	}

}
