package com.pelvitec.asimov.ocengine.datacontrol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds CategoryTrafficInfo objects from a Parcel for Binder transfer.
 */
final class CategoryTrafficInfoCreator implements Parcelable.Creator {

  CategoryTrafficInfoCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
    return new CategoryTrafficInfo(parcel);
  }

  public final Object[] newArray(int i) {
    return new CategoryTrafficInfo[i];
  }
}
