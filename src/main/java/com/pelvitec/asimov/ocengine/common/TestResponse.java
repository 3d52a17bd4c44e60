package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a test, sent to TestCallback.reportResponse.
 */
public class TestResponse implements Parcelable {
	public final boolean success;

	public TestResponse(boolean success) {
		this.success = success;
	}

	public static final Parcelable.Creator<TestResponse> CREATOR = new TestResponseCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * One byte, 1 for success and 0 otherwise, as TestResponseCreator reads it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (success ? 1 : 0));
	}
}
