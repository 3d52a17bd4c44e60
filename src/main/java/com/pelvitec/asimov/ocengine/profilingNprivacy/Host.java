/*
 * One host in an app's rule tree: its name, the set of IPs seen for it, a byte total, a State, a
 * suspicious flag, and its ports. A comma-joined string caches the IP set; each add clears the
 * cache and getAllIPs rebuilds it. That string is what crosses a Parcel, and setAllIPs splits it
 * back into the set.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Host implements Parcelable, StateAble{
	
	private String name;
    private String allIPs;
    private Set<String> ipAddresses = new HashSet<String>();
	private State state = State.Ask;
    //Total bytes
    private int bytes;
    private boolean suspicious = false;
	
	private ArrayList<Port> ports = new ArrayList<Port>();

	public Host(Parcel source){
		name  = source.readString();
        setAllIPs(source.readString());
        bytes = source.readInt();
		state = State.values()[source.readInt()];
        suspicious = source.readInt() == 1;
		ports = source.readArrayList(Port.class.getClassLoader());
	}
	public Host(String name){
		this.name = name;
	}
    public void addIPAddress(String ip) {

        if (ip != null) {
            // Clearing the cache first forces getAllIPs to rebuild the string so that it includes
            // the new IP.
            allIPs = null;
            ipAddresses.add(ip);
            getAllIPs();
        }
    }
	
	public void addPort(Port port){
		ports.add(port);
	}
	@Override
	public int describeContents() {
		return 0;
	}
    public String getAllIPs() {
        if(allIPs == null){
            // An empty set returns null without caching anything, so the next call checks the set
            // again.
            if (ipAddresses.isEmpty())
                return null;
            StringBuilder builder = new StringBuilder();
            // HashSet order is unspecified, so the joined order can vary; for example, {a, b} may
            // give "b,a".
            for (String ip : ipAddresses) {
                if (builder.length() != 0) {
                    builder.append(",");
                }
                builder.append(ip);
            }
            allIPs = builder.toString();
        }
        return allIPs;
    }

    public int getBytes(){
        return bytes;
    }
    public String getName(){
        return name;
    }
    
	/**
	 * Get-or-create by number: an unknown port is appended in its default Ask state with 0 bytes.
	 */
	public Port getPort(int portNum){
		for(Port p : ports){
			if(p.getPort() == portNum ){
				return p;
			}
		}
		Port p = new Port(portNum);
		ports.add(p);
		return p;
	}

    public List<Port> getPorts(){
        return ports;
    }
    
	@Override
	public State getState() {
		return state;
	}

    public boolean isSuspicious() {return suspicious;}

    public void setAllIPs(String allIPs) {

        this.allIPs = allIPs;
        ipAddresses.clear();
        if (allIPs != null) {
            String[] ips = allIPs.split(",");
            ipAddresses.addAll(Arrays.asList(ips));
        }
    }

    public void setBytes(int bytes){
        this.bytes = bytes;
    }
    public void setName(String name){
        this.name = name;
    }

	public void setPortState(Port port, State state){
		port.setState(state);
	}

    public void setPorts(ArrayList<Port> ports){
        this.ports = ports;
    }

	@Override
	public void setState(State state) {
		this.state = state;
	}

	/**
	 * Ports follow only for Enabled or Disabled; setting Ask changes the host alone and leaves the
	 * port states as they were.
	 */
	public void setStateWithChildren(State state) {
		this.state = state;
		if(this.state == State.Enabled || state == State.Disabled){
			for(Port port : ports){
				port.setState(state);
			}
		}
	}

    public void setSuspicious(boolean bSuspicious) {suspicious = bSuspicious;}

	@Override
	public String toString() {
		return name + " (" + bytes + ")";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
        // Written as the joined string, or null when there are no IPs, which the Parcel
        // constructor passes to setAllIPs.
        dest.writeString(getAllIPs());
        dest.writeInt(bytes);
        dest.writeInt(state.ordinal());
        dest.writeInt(suspicious ? 1 : 0);
        dest.writeList(ports);
    }
    
    public static final Parcelable.Creator<Host> CREATOR
    = new HostCreator();
}
