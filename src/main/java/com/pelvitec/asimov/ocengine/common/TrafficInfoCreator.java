/*
 * Recreates TrafficInfo objects from a Parcel through their Parcel constructor and allocates typed
 * arrays of them.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class TrafficInfoCreator implements Parcelable.Creator {

  TrafficInfoCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
    return new TrafficInfo(parcel);
  }

  public final Object[] newArray(int i) {
    return new TrafficInfo[i];
  }
}
