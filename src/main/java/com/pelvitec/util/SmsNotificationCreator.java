/*
 * Builds SmsNotification objects from a Parcel through its package-private constructor and
 * supplies typed arrays when Parcel reads arrays.
 */
package com.pelvitec.util;

import android.os.Parcel;
import android.os.Parcelable;

final class SmsNotificationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel parcel) {
        return new SmsNotification(parcel, (byte) 0);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new SmsNotification[size];
    }
}
