/*
 * Parcelable creator that rebuilds BlockDataInfo from a Parcel and allocates BlockDataInfo arrays.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class BlockDataInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new BlockDataInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new BlockDataInfo[size];
	}

}
