/*
 * Leaf of the rule tree: a port number with a byte total and a State. It is parceled as number,
 * bytes and state ordinal, in the order the Parcel constructor reads them.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

public class Port implements Parcelable, StateAble {
	private int port;
    //Total bytes
    private int bytes;
    private State state = State.Ask;

    /**
     * Bytes start at 0 and the state starts at Ask.
     */
    public Port(int port){
        this.port = port;
    }
	public Port(Parcel source){
		port = source.readInt();
        bytes = source.readInt();
		// Decoding by ordinal ties earlier parcels to the current order of the State constants,
		// and an out-of-range value throws.
		state = State.values()[source.readInt()];
	}

	@Override
	public int describeContents() {
		return 0;
	}

    public int getBytes(){
        return bytes;
    }
    public int getPort(){
        return port;
    }

    @Override
	public State getState() {
		return state;
	}

    public void setBytes(int bytes){
        this.bytes = bytes;
    }
    public void setPort(int port){
        this.port = port;
    }

	@Override
	public void setState(State state) {
		this.state = state;
	}
	
	@Override
	public String toString() {
		return Integer.toString(port);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(port);
        dest.writeInt(bytes);
        dest.writeInt(state.ordinal());
    }
    
    public static final Parcelable.Creator<Port> CREATOR
    = new PortCreator();

}
