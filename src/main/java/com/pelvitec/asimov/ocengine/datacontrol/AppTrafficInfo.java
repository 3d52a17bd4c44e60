/*
 * Counts an app's bytes per NetworkType in a map. addBytes accumulates, setBytes overwrites, and
 * getBytes reads zero for a type with no entry. A Parcel carries the whole map as one serializable
 * Bundle entry under "appBytesKey", which the Parcel constructor reads back.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class AppTrafficInfo implements Parcelable {
  public static final Creator<AppTrafficInfo> CREATOR = new AppTrafficInfoCreator();
	private HashMap<NetworkType, Long> bytesByType;
	
	public AppTrafficInfo() {
		bytesByType = new HashMap<NetworkType, Long>();
	}
	
	public AppTrafficInfo(Parcel parcel) {
    Bundle bundle = parcel.readBundle();
    bytesByType = (HashMap<NetworkType, Long>) bundle.getSerializable("appBytesKey");
	}

	public final long getBytes(NetworkType type) {
		// A missing type reads as 0 rather than null, so callers can add results together without
		// null checks.
		return bytesByType.get(type) == null ? 0 : bytesByType.get(type);
	}

	public final void setBytes(NetworkType type, long bytes) {
		bytesByType.put(type, bytes);
	}
	
	public final void addBytes(NetworkType type, long bytes) {
	  // Starts a new entry at bytes, or adds to it, e.g. 100 then 50 on MOBILE leaves 150.
	  Long oriLong = bytesByType.get(type);
	  if(oriLong == null) {
	    bytesByType.put(type, bytes);
	  } else {
	    bytesByType.put(type, oriLong + bytes);
	  }
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		
		for (NetworkType key : bytesByType.keySet()) {
			buff.append(key).append(":").append(bytesByType.get(key)).append(" ");
		}
		
		return buff.toString();
	}
	
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    Bundle bundle = new Bundle();
    // The map goes through Java serialization, so its NetworkType keys and Long values have to
    // stay serializable, which enums and Long are.
    bundle.putSerializable("appBytesKey", bytesByType);
    parcel.writeBundle(bundle);

  }
}
