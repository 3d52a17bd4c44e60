/*
 * Rebuilds AdCfg objects from parcels and makes typed AdCfg arrays, serving as AdCfg.CREATOR.
 */
package com.pelvitec.asimov.ocengine.ad;

import android.os.Parcel;
import android.os.Parcelable;

final class AdCfgCreator implements Parcelable.Creator {
	public final Object createFromParcel(Parcel paramParcel) {
		return new AdCfg(paramParcel);
	}

	public final Object[] newArray(int paramInt) {
		return new AdCfg[paramInt];
	}
}
