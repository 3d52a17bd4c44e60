/*
 * Per-domain cookie record with blocked and allowed counts plus a current state int. It is
 * parceled as domain, blocked, allowed, state, and the Parcel constructor reads them back in that
 * order.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

public class CookieBlockedInfo implements Parcelable{

    public static final int OC_SUSPICIOUS_POLICY_BLOCK = 0;
    public static final int OC_SUSPICIOUS_POLICY_UNBLOCK = 1;
	private String domainName;
	private int blockedCnt;
    private int allowedCount;

    private int curState;
    CookieBlockedInfo() {

	}

    /**
     * This constructor leaves allowedCount at 0; only the Parcel constructor sets it, and there is
     * no setter.
     */
    public CookieBlockedInfo(String domainName, int blockedCnt, int curState) {
        this.domainName = domainName;
        this.blockedCnt = blockedCnt;
        this.curState = curState;
    }
	
	CookieBlockedInfo(Parcel source){
		domainName = source.readString();
		blockedCnt = source.readInt();
        allowedCount = source.readInt();
        curState = source.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public String getDomainName(){
		return domainName;
	}
	
	public int getBlockedCount(){
		return blockedCnt;
	}

    /**
     * Adds to the stored count, so a negative argument lowers it.
     */
    public void incrementBlockedCount(int count){
        blockedCnt += count;
    }
	
	public int getAllowedCount(){
		return allowedCount;
	}
	
	public int getCurrentState() {

		return curState;
	}

    public void setState (int state) {
        this.curState = state;
    }

    /**
     * Prints the state before the count: a state of 0 with 3 blocks gives the domain followed by "
     * : 0 : 3".
     */
    public String toString() {
        return domainName + " : " + curState + " : " + blockedCnt;
    }
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(domainName);
		dest.writeInt(blockedCnt);
		dest.writeInt(allowedCount);
	    dest.writeInt(curState);
	}
	
	public static final Parcelable.Creator<CookieBlockedInfo> CREATOR
	= new CookieBlockedInfoCreator();

}
