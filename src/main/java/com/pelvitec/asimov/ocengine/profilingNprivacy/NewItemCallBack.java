/*
 * Holds the dispatcher and originator ids of one merged request plus an optional CLQ flag,
 * parceled as three ints.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

public class NewItemCallBack implements Parcelable{
	private int dispatcherId;
	private int originatorId;
    private Boolean isCLQ;

    NewItemCallBack(Parcel parcel){
        dispatcherId = parcel.readInt();
        originatorId = parcel.readInt();
        // Only 1 reads as true, and a null flag is written as 1, so a null flag does not survive a
        // round trip and comes back as true.
        isCLQ = parcel.readInt() == 1;
    }
	
	public NewItemCallBack(int dispatcherId, int originatorId, Boolean isCLQ) {
        this.dispatcherId = dispatcherId;
        this.originatorId = originatorId;
        this.isCLQ = isCLQ;
    }


	public int describeContents() {
		return 0;
	}

	public int getDispatcherId() {
		return dispatcherId;
	}

	
	public int getOriginatorId() {
		return originatorId;
	}

	/**
	 * A null flag counts as true.
	 */
	public Boolean isCLQ() {
		return (isCLQ == null) ? true : isCLQ;
	}

	public void setDispatcherId(int dispatcherId) {
		this.dispatcherId = dispatcherId;
	}

	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dispatcherId);
	    dest.writeInt(originatorId);
        dest.writeInt(isCLQ() ? 1 : 0);
	}
	
	public static final Parcelable.Creator<NewItemCallBack> CREATOR
	= new NewItemCallBackCreator();
}
