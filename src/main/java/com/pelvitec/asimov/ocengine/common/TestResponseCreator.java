/*
 * Rebuilds a TestResponse from a Parcel in which a single byte carries the success flag; any
 * nonzero byte means true.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class TestResponseCreator implements Parcelable.Creator {

  TestResponseCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
    getClass().getClassLoader();
    boolean success = parcel.readByte() != 0;
    return new TestResponse(success);
  }

  public final Object[] newArray(int i) {
    return new TestResponse[i];
  }
}
