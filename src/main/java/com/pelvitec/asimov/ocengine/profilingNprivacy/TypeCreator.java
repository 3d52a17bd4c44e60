/*
 * Restores TYPE constants from a Parcel by using a stored int as an index into TYPE.values(); an
 * out-of-range int throws ArrayIndexOutOfBoundsException.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

final class TypeCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
        {
            return TYPE.values()[source.readInt()];
        }

        @Override
        public final Object[] newArray(int size) {
        return new TYPE[size];
      }
  }
