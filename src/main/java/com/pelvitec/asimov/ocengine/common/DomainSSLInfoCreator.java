/*
 * Rebuilds DomainSSLInfo objects from a Parcel through their Parcel constructor and allocates
 * typed arrays of them.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class DomainSSLInfoCreator implements Parcelable.Creator {

  DomainSSLInfoCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
    return new DomainSSLInfo(parcel);
  }

  public final Object[] newArray(int i) {
    return new DomainSSLInfo[i];
  }
}
