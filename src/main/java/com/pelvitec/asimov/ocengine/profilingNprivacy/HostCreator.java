/*
 * Rebuilds Host objects from a Parcel through the Host(Parcel) constructor and allocates Host
 * arrays of a requested size during unmarshalling.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

final class HostCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
        {
            return new Host(source);
        }

        @Override
        public final Object[] newArray(int size) {
        return new Host[size];
      }
  }
