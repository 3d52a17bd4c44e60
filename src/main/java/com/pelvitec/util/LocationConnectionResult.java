/*
 * Carries a result code and an optional PendingIntent across an Android Parcel. writeToParcel
 * writes the code and then the intent, and the Parcel constructor reads them in that same order,
 * so the two must change together. hasPendingIntent lets callers test the intent first, since it
 * stays null after the default constructor.
 */
package com.pelvitec.util;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationConnectionResult implements Parcelable {

    private int       resultCode;
    
    private PendingIntent pendingIntent;

    public static final Parcelable.Creator<LocationConnectionResult> CREATOR = new LocationConnectionResultCreator();

    public LocationConnectionResult() {
        
    }
    
    public LocationConnectionResult(final Parcel in) {
        this.resultCode = in.readInt();
        // Uses PendingIntent's class loader so the nested Parcelable can be recreated.
        this.pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }
    
    public final int getResultCode() {
        return this.resultCode;
    }

    public final void setResultCode(final int resultCode) {
        this.resultCode = resultCode;
    }

    public final void setPendingIntent(final PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
    
    public final PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }
    
    public final boolean hasPendingIntent() {
        return null != this.pendingIntent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int arg1) {
        parcel.writeInt(this.resultCode);
        parcel.writeParcelable(this.pendingIntent, arg1);
    }
}
