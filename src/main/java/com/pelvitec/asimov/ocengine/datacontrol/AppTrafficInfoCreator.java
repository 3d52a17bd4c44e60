package com.pelvitec.asimov.ocengine.datacontrol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AppTrafficInfo objects from a Parcel for Binder transfer.
 */
final class AppTrafficInfoCreator implements Parcelable.Creator {

  AppTrafficInfoCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
    return new AppTrafficInfo(parcel);
  }

  public final Object[] newArray(int i) {
    return new AppTrafficInfo[i];
  }
}
