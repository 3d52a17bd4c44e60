/*
 * Parcelable.Creator that rebuilds NewItemCallBack objects from a Parcel through their Parcel
 * constructor and allocates NewItemCallBack arrays of the requested size.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

final class NewItemCallBackCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
        {
            return new NewItemCallBack(source);
        }

        @Override
        public final Object[] newArray(int size) {
        return new NewItemCallBack[size];
      }
  }
