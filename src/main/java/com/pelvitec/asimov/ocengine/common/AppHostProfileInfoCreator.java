/*
 * Creator the Parcelable framework uses to rebuild AppHostProfileInfo objects and allocate arrays
 * of them.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class AppHostProfileInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new AppHostProfileInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new AppHostProfileInfo[size];
	}
}
