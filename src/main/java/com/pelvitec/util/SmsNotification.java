/*
 * Immutable Parcelable holding a trigger command id, address info, application bytes, an original
 * packet id and a payload length. Instances are built only from a Parcel, through
 * SmsNotificationCreator, which calls the package-private constructor because the main one is
 * private. writeToParcel and the private constructor must keep the same field order: byte, long,
 * array length, array bytes, then two ints.
 */
package com.pelvitec.util;

import android.os.Parcel;
import android.os.Parcelable;

public class SmsNotification implements Parcelable {
    
    public static final Parcelable.Creator<SmsNotification> CREATOR = new SmsNotificationCreator();
    
    private final byte triggerCommandId;
    
    private final long addressInfo;
    
    private final byte[] appData;
    
    private final int origPacketId;
    
    private final int payloadLength;

    private SmsNotification(final Parcel parcel) {
        this.triggerCommandId = parcel.readByte();
        this.addressInfo = parcel.readLong();
        // The length written before the bytes lets the array be sized before readByteArray fills
        // it, and readByteArray requires that the array match the stored length.
        this.appData = new byte[parcel.readInt()];
        parcel.readByteArray(this.appData);
        this.origPacketId = parcel.readInt();
        this.payloadLength = parcel.readInt();
    }

    SmsNotification(final Parcel parcel, final byte unused) {
        this(parcel);
    }

    public final byte getTriggerCommandId() {
        return this.triggerCommandId;
    }

    public final long getAddressInfo() {
        return this.addressInfo;
    }

    /**
     * Returns the stored array itself, so a caller's changes show in this object.
     */
    public final byte[] getAppData() {
        return this.appData;
    }

    public final int getOrigPacketId() {
        return this.origPacketId;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public final int getPayloadLength() {
        return this.payloadLength;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(77);
        builder.append("SmsNotification [triggerCommandId=").append(this.triggerCommandId);
        builder.append(", addressInfo=").append(this.addressInfo);
        builder.append(", appData=").append(this.appData);
        builder.append(", origPacketId=").append(this.origPacketId);
        builder.append(", payloadLength=").append(this.payloadLength).append("]");
        return builder.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int arg1) {
        parcel.writeByte(this.triggerCommandId);
        parcel.writeLong(this.addressInfo);
        parcel.writeInt(this.appData.length);
        parcel.writeByteArray(this.appData);
        parcel.writeInt(this.origPacketId);
        parcel.writeInt(this.payloadLength);   
    }
}
