/*
 * Lets Android rebuild DataCondition values from a Parcel by reading one int per condition and
 * mapping it back through DataCondition.fromCode.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

import android.os.Parcel;
import android.os.Parcelable;

final class DataConditionParcelCreator implements Parcelable.Creator<DataCondition>
{
    @Override
    public final DataCondition createFromParcel(Parcel in)
    {
        return DataCondition.fromCode(in.readInt());
    }

    @Override
    public final DataCondition[] newArray(int len)
    {
        return new DataCondition[len];
    }
};
