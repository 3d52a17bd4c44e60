package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one test transfer. TestClassCreator reads it back field by field.
 */
public class TestClass implements Parcelable {
	public TransferState state = TransferState.IDLE;
	public int code;
	public boolean flag;
	public int value;
	public String message;

	public TestClass() {
	}

	public static final Parcelable.Creator<TestClass> CREATOR = new TestClassCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match TestClassCreator: state code, code, flag, value, message. The state
	 * codes are 1 START, 2 END_SUCC, 3 END_FAIL, 4 CANCEL and 0 for anything else.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int stateCode;
		if (state == TransferState.START) {
			stateCode = 1;
		} else if (state == TransferState.END_SUCC) {
			stateCode = 2;
		} else if (state == TransferState.END_FAIL) {
			stateCode = 3;
		} else if (state == TransferState.CANCEL) {
			stateCode = 4;
		} else {
			stateCode = 0;
		}
		dest.writeInt(stateCode);
		dest.writeInt(code);
		dest.writeInt(flag ? 1 : 0);
		dest.writeInt(value);
		dest.writeString(message);
	}
}
