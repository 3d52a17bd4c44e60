package com.pelvitec.asimov.shell;

import android.os.Parcel;
import android.os.Parcelable;

final class OCShellCommandCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new OCShellCommand(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new OCShellCommand[size];
	}
}
