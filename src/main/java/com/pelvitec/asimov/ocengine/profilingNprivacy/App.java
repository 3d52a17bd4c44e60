/*
 * Models one app's traffic rules as a tree: the app holds its hosts, each host holds its ports,
 * and each level has a State that setStateWithChildren can push down. The object crosses processes
 * as a Parcelable. The Parcel constructor reads the fields in the same order writeToParcel writes
 * them: name, bytes, state ordinal, then the host list.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class App implements Parcelable{
    private String name;

    //Total bytes
    private int bytes;

    private State state = State.Enabled;
    
    private ArrayList<Host> hosts = new ArrayList<Host>();

    public App(){
    }
    
    App(Parcel source) {
        name = source.readString();
        bytes = source.readInt();
        // The state travels as its ordinal, so reordering the State constants changes what earlier
        // parcels decode to, and an out-of-range value throws.
        state = State.values()[source.readInt()];
        hosts = source.readArrayList(Host.class.getClassLoader());
    }

    public void addHost(Host host){
        hosts.add(host);
        // A host whose state differs from the app's turns the app to Ask; for example, an Enabled
        // app given an Ask host becomes Ask.
        if(host.getState() != this.state){
            this.state = State.Ask;
        }
    }

    public void addPort(Host host, Port port){
        host.addPort(port);
    }

    public int getBytes(){
        return bytes;
    }

    public String getName(){
        return name;
    }

    public State getState(){
        return state;
    }

    public void setBytes(int bytes){
        this.bytes = bytes;
    }


    public void setHostState(Host host, State state){
        host.setStateWithChildren(state);
    }

    public void setHosts(ArrayList<Host> hosts){
        this.hosts = hosts;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setState(State state){
        this.state = state;
    }

    public void setStateWithChildren(State state, TYPE type){
        this.state = state;
        // Privacy pushes any state down to the hosts; other types only definite states
        if(state == State.Enabled || state == State.Disabled || type == TYPE.Privacy){
            for(Host host : hosts){
                host.setStateWithChildren(state);
            }
        }
    }

    public void setPortState(Host host, Port port, State state){
        host.setPortState(port, state);
    }
    	
	public List<Host> getHosts(){
		return hosts;
	}
	
	/**
	 * Get-or-create by name: an unknown name appends a new Host without going through addHost, so
	 * the app's state is left unchanged.
	 */
	public Host getHost(String name){
		for(Host h : hosts){
			if(h.getName().equals(name)){
				return h;
			}
		}
		Host nHost = new Host(name);
		hosts.add(nHost);
		return nHost;
	}

    public String toString(){
        return name + " (" + bytes + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(bytes);
        dest.writeInt(state.ordinal());
        dest.writeList(hosts);
    }

    public static final Parcelable.Creator<App> CREATOR = new AppCreator();
}
