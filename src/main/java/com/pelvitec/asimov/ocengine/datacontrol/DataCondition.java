/*
 * Conditions coded as single bits that can be OR-ed into an int mask; DataControl keys its
 * per-condition warn options on them. fromCode finds the constant whose bit equals the argument,
 * or null, and only the bit goes into a Parcel.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

import android.os.Parcel;
import android.os.Parcelable;

public enum DataCondition implements Parcelable {
	PLAN_HIGH(1),
	PLAN_LOW(1<<1),
	DAILY_LIMIT(1<<2), 
	ROAMING(1<<3);
	
	private final int bit;
	
	private DataCondition(int bit) {
		this.bit = bit;
	}

	public final int getBit() {
		return bit;
	}
	
	public static DataCondition fromCode(int bit) {
		for(DataCondition dc : DataCondition.values()) {
			if(dc.bit == bit) {
				return dc;
			}
		}
		return null;
	}

    public static boolean matchesMask(int mask, DataCondition condition) {
        // Tests that the condition's bit is set in the mask; e.g. mask 5 (1|4) matches PLAN_HIGH
        // and DAILY_LIMIT but not PLAN_LOW.
        return ((condition.bit & mask) == condition.bit);
    }

    public static final Creator<DataCondition> CREATOR = new DataConditionParcelCreator();

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int arg1) {
        parcel.writeInt(this.bit);
    }
}
