/*
 * Rebuilds AppADInfo from a Parcel through its package-private constructor and allocates typed
 * arrays for the Parcelable framework.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Title: AppADInfoCreator
 * @Description: AppADInfo creator
 * 
 */
final class AppADInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new AppADInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new AppADInfo[size];
	}

}
