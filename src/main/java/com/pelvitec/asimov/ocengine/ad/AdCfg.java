/*
 * Holds a name and an AdState, defaulting to Mark, and flattens both into an Android Parcel so the
 * pair can be passed between components.
 */
package com.pelvitec.asimov.ocengine.ad;

import android.os.Parcel;
import android.os.Parcelable;

public class AdCfg implements Parcelable {
	public static final Creator<AdCfg> CREATOR = new AdCfgCreator();

	private String name;
	private AdState state = AdState.Mark;

	public AdCfg() {
	}

	AdCfg(Parcel in) {
		name = in.readString();
		// Fields are read in the same order writeToParcel writes them, and the state arrives as
		// its enum ordinal.
		state = AdState.values()[in.readInt()];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public AdState getState() {
		return state;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setState(AdState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(state.ordinal());
	}
}
