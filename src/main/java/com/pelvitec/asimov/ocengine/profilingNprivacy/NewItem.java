/*
 * A pending decision about a package's connection to a host. It groups the IPs and the callback
 * ids of every request merged into it. Each item built in this process gets a distinct id from a
 * static counter, and AppMgr.removeNewItem uses that id to find it.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewItem implements Parcelable{
	private static int idGenerater = 0;
	private int id;
	private String packageName;
	private String hostName;
	private Set<String> ipAddresses = new HashSet<String>();
    private Integer portNumber;
    
    private List<NewItemCallBack> callBacks = new ArrayList<NewItemCallBack>();

    NewItem(Parcel parcel){
        id = parcel.readInt();
        packageName = parcel.readString();
        hostName = parcel.readString(); 
        portNumber = parcel.readInt();
        // -1 marks "no port", so a real port of -1 also reads back as null.
        if(portNumber == -1){
        	portNumber = null;
        }
        
        // The IP set is not part of the parcel, so an item read here starts with no IPs and keeps
        // the sender's id without advancing the local counter.
        callBacks = parcel.readArrayList(NewItemCallBack.class.getClassLoader());
    }
    
    public NewItem(String packageName, String hostName, Integer portNumber) {
        id = nextGenerater();
        this.packageName = packageName;
        this.hostName = hostName;
        this.portNumber = portNumber;
    }



	/**
	 * Synchronized so that concurrent constructors get distinct ids; the count starts at 0 when
	 * the class loads in each process.
	 */
	private static synchronized int nextGenerater() {
		return idGenerater++;
	}
	
	public void addCallBack(int dispatcherId, int originatorId, Boolean isCLQ){
		callBacks.add(new NewItemCallBack(dispatcherId, originatorId, isCLQ));
	}
	
	public void addIPAddress(String ip){
		ipAddresses.add(ip);
	}
	
	public int describeContents() {
		return 0;
	}
	
	public List<NewItemCallBack> getCallBacks(){
		return callBacks;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public int getId() {
		return id;
	}
	
	public Set<String> getIpAddresses() {
		return ipAddresses;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public Integer getPortNumber() {
		return portNumber;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(packageName);
		dest.writeString(hostName);
	    dest.writeInt(portNumber == null ? -1 : portNumber);
	    dest.writeList(callBacks);
	}
	
	public static final Parcelable.Creator<NewItem> CREATOR
	= new NewItemCreator();
}
