package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds AppCookieBlockedInfo from a parcel and allocates typed arrays.
 * It uses the package-private Parcel constructor, so it must stay in the same package.
 */
final class AppCookieBlockedInfoCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
    {
        return new AppCookieBlockedInfo(source);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new AppCookieBlockedInfo[size];
    }
}
