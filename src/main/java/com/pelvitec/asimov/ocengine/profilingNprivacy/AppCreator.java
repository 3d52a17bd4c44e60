/*
 * Rebuilds App objects from a Parcel through the App(Parcel) constructor and allocates App arrays
 * of a requested size during unmarshalling.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

final class AppCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
        {
            return new App(source);
        }

        @Override
        public final Object[] newArray(int size) {
        return new App[size];
      }
  }
