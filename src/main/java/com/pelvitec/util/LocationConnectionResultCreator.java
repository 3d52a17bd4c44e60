package com.pelvitec.util;

import android.os.Parcel;
import android.os.Parcelable;

final class LocationConnectionResultCreator implements Parcelable.Creator<LocationConnectionResult> {

    @Override
    public final LocationConnectionResult createFromParcel(final Parcel parcel) {
        return new LocationConnectionResult(parcel);
    }

    /**
     * Returns a typed LocationConnectionResult[] so a cast of the result to that array type
     * succeeds.
     */
    @Override
    public final LocationConnectionResult[] newArray(final int size) {
        return new LocationConnectionResult[size];
    }
}
