/*
 * Rebuilds Port objects from a Parcel through the Port(Parcel) constructor and allocates Port
 * arrays of a requested size during unmarshalling.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

final class PortCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
        {
            return new Port(source);
        }

        @Override
        public final Object[] newArray(int size) {
        return new Port[size];
      }
  }
