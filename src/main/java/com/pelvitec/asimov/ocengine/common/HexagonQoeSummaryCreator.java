/*
 * Recreates HexagonQoeSummary instances from a Parcel using their Parcel constructor, and
 * allocates typed arrays for them.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class HexagonQoeSummaryCreator implements Parcelable.Creator {

  HexagonQoeSummaryCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
    return new HexagonQoeSummary(parcel);
  }

  public final Object[] newArray(int i) {
    return new HexagonQoeSummary[i];
  }
}
