/*
 * Parcelable creator that rebuilds AppOptInfo through its Parcel constructor and allocates
 * AppOptInfo arrays.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class AppOptInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new AppOptInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new AppOptInfo[size];
	}

}
