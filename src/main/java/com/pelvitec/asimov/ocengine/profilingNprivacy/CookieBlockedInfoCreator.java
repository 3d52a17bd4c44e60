/*
 * Parcelable.Creator that rebuilds CookieBlockedInfo objects from a Parcel through their Parcel
 * constructor and allocates CookieBlockedInfo arrays of a requested size.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

final class CookieBlockedInfoCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
        {
            return new CookieBlockedInfo(source);
        }

        @Override
        public final Object[] newArray(int size) {
        return new CookieBlockedInfo[size];
      }
  }
