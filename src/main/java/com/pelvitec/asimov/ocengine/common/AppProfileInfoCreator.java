/*
 * Parcelable creator that rebuilds AppProfileInfo from a Parcel and allocates AppProfileInfo
 * arrays.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class AppProfileInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new AppProfileInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new AppProfileInfo[size];
	}

}
