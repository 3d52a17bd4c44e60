/*
 * Recreates SuspiciousActInfo instances from a Parcel using their Parcel constructor, and
 * allocates typed arrays for them.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class SuspiciousActInfoCreator implements Parcelable.Creator {

  SuspiciousActInfoCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
    return new SuspiciousActInfo(parcel);
  }

  public final Object[] newArray(int i) {
    return new SuspiciousActInfo[i];
  }
}
