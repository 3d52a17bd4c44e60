/*
 * Restores a DataCategory from its parceled int code through fromCode, so an unrecognised code
 * comes back as null.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

import android.os.Parcel;
import android.os.Parcelable;

final class DataCategoryCreator implements Parcelable.Creator {

  DataCategoryCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
      return DataCategory.fromCode(parcel.readInt());
  }

  public final Object[] newArray(int i) {
      return new DataCategory[i];
  }
}
