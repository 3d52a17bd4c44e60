/*
 * Holds traffic for one DataCategory as a map from package name to AppTrafficInfo. addTraffic also
 * keeps a reserved "all" entry as the running total over every package. A Parcel carries the
 * category's int code and then the map as a serialized Bundle entry, and the Parcel constructor
 * reads them back in that order.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CategoryTrafficInfo implements Parcelable {
  public static final Creator<CategoryTrafficInfo> CREATOR = new CategoryTrafficInfoCreator();
  
	private DataCategory category;
	private HashMap<String, AppTrafficInfo> appTrafficMap;

	public CategoryTrafficInfo(Parcel parcel) {
	  // An unknown code gives a null category, which getCategoryName and writeToParcel would then
	  // dereference.
	  category = DataCategory.fromCode(parcel.readInt());
    Bundle bundle = parcel.readBundle();
    appTrafficMap = (HashMap<String, AppTrafficInfo>) bundle.getSerializable("appBytesKey");
	}
	
	public CategoryTrafficInfo(DataCategory category) {
		this.category = category;
		appTrafficMap = new HashMap<String, AppTrafficInfo>();
	}

	public final DataCategory getCategory() {
		return category;
	}

	// Adds the bytes to the package and to the "all" total
	public final void addTraffic(String packageName, NetworkType type,
			long bytes) {
	  // Runs at most twice, first for the package and then for "all". For example, 100 MOBILE
	  // bytes for app X raises both X and "all" by 100. Passing "all" stops after one pass, so the
	  // total is not added twice.
	  for(int i = 0; i < 2; i++) {
	    AppTrafficInfo info = appTrafficMap.get(packageName);

	    if (null == info) {
	      info = new AppTrafficInfo();
	      appTrafficMap.put(packageName, info);
	    }

	    info.addBytes(type, bytes);
	    if("all".equals(packageName)) {
	      break;
	    } else {
	      packageName = "all";
	    }
	  }
	}

	public final Map<String, AppTrafficInfo> getAppTrafficMap() {
		return appTrafficMap;
	}

	public final AppTrafficInfo getTotalTraffic() {
		// For an instance built from a category, this stays null until addTraffic first runs,
		// because only that method creates the "all" entry.
		return appTrafficMap.get("all");
	}

	public final String getCategoryName() {
		return category.getLabel();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String toString() {
	  StringBuffer buf = new StringBuffer();
	  buf.append("category name: ").append(this.category).append(",");
	  
	  for(String key: appTrafficMap.keySet()) {
	    buf.append(key).append(":").append(appTrafficMap.get(key));
	  }
	  
	  return buf.toString();
	}

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(category.getCode());
    Bundle bundle = new Bundle();
    bundle.putSerializable("appBytesKey", appTrafficMap);
    parcel.writeBundle(bundle);

  }
}
