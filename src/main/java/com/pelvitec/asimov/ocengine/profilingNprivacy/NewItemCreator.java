/*
 * Parcelable.Creator that rebuilds NewItem objects from a Parcel through their Parcel constructor
 * and allocates NewItem arrays of a requested size.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

final class NewItemCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
        {
            return new NewItem(source);
        }

        @Override
        public final Object[] newArray(int size) {
        return new NewItem[size];
      }
  }
