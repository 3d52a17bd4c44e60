package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Optimization and SSL options of one app. The options are bits of flags; the UI changes bit 2
 * itself after a successful pinning toggle, so the bit values are shared with the engine.
 */
public class AppOptInfo implements Parcelable {
	/** The app pins its SSL certificates. */
	public static final int FLAG_SSL_PINNING = 1;
	/** SSL pinning is switched off for the app, so its traffic bypasses the pinning check. */
	public static final int FLAG_SSL_PINNING_DISABLED = 2;
	/** The engine intercepts the app's SSL traffic. */
	public static final int FLAG_SSL_INTERCEPT = 4;

	public String packageName;

	public int flags;

	/**
	 * Reads packageName, then flags, the same order writeToParcel uses.
	 */
	AppOptInfo(Parcel source) {
		this.packageName = source.readString();
		this.flags = source.readInt();
	}

	public final boolean hasSslPinning() {
		return (flags & FLAG_SSL_PINNING) != 0;
	}

	public final boolean isSslPinningDisabled() {
		return (flags & FLAG_SSL_PINNING_DISABLED) != 0;
	}

	public final boolean isSslInterceptEnabled() {
		return (flags & FLAG_SSL_INTERCEPT) != 0;
	}

	public static final Parcelable.Creator<AppOptInfo> CREATOR = new AppOptInfoCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeInt(this.flags);
	}
}
