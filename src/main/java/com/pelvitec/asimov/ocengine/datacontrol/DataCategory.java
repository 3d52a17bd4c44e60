/*
 * Data categories with one-bit codes, so several can share one int mask. fromCode maps a code back
 * to its constant, returning null when none matches. matchesMask tests whether a category's bit is
 * set. A Parcel carries only the code.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

import android.os.Parcel;
import android.os.Parcelable;

public enum DataCategory implements Parcelable {
	DATA_CATEGORY_ALL(1,"All Data"),
	DATA_CATEGORY_BACKGROUND(1<<1, "Background Data"), 
	DATA_CATEGORY_VIDEO(1<<2,"Videos"),
	DATA_CATEGORY_IMAGE(1<<3,"Images"),
	DATA_CATEGORY_AUDIO(1<<4,"Audio"),
	DATA_CATEGORY_ADS(1<<5,"Ads"),
	DATA_CATEGORY_APK(1<<6,"Downloads");
	

	private final int code;
	
	private final String label;
	
	private DataCategory(int code,String label) {
		this.code = code;
		this.label = label;
	}

	public final int getCode() {
		return code;
	}

	public final String getLabel() {
		return label;
	}

	public static DataCategory fromCode(int code) {
		for(DataCategory rule : DataCategory.values()) {
			if(rule.code == code) {
				return rule;
			}
		}
		
		return null;
	}
	
	public static boolean matchesMask(int mask, DataCategory category) {
		// Tests that the category's bit is set in the mask; e.g. mask 6 matches BACKGROUND (2) and
		// VIDEO (4) but not ALL (1).
		return ((category.code & mask) == category.code);
	}

    public static final Creator<DataCategory> CREATOR = new DataCategoryCreator();

    @Override
    public final int describeContents() {
      return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int arg1) {
        parcel.writeInt(this.code);
    }
}
