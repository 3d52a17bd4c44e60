/*
 * Coordinates the per-TYPE rule sets and the pending user decisions. There is one singleton per
 * TYPE, and each reads and writes its App list through OCEngine, using the TYPE ordinal as the
 * index. A notification records or merges a pending NewItem, merges its host and port into the
 * stored App in Ask state, saves the App, tells the registered AppListener, and then shows the
 * NewItemActivity prompt. The user's answer comes back through newItemDecided, and removeNewItem
 * drops the item.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.content.Context;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.profilingNprivacy.NewItemActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppMgr {
	private static final TaggedLogger log = TaggedLogger.getInstance(AppMgr.class);
	
	public static final AppMgr instanceProfiling = new AppMgr(TYPE.Profiling);
	public static final AppMgr instancePrivacy = new AppMgr(TYPE.Privacy);
	public static final AppMgr instanceSSL = new AppMgr(TYPE.SSL_intercept);
    public static final AppMgr instanceSSLPattern = new AppMgr(TYPE.SSL_intercept_pattern);
	private TYPE type;
	private AppListener appListener;
	private List<NewItem> newItems = new ArrayList<NewItem>();
	private AppMgr(TYPE type){
		this.type = type;
	}
	
	/**
	 * Searches the engine's current list on every call; an unknown package yields a fresh App that
	 * is not stored until setApp runs.
	 */
	private App getApp(String packageName){
		AppMgr mgr = AppMgr.getInstance(type);
		List<App> apps = mgr.getApps();
		for(App a : apps){
			if(a.getName().equals(packageName)){
				return a;
			}
		}

		
		log.warn("App of is not find from saving:" + packageName);
		
		App nApp = new App();
		nApp.setName(packageName);
		return nApp;
	}
	
	/**
	 * Covers all four TYPE constants, so only a null type reaches the null return.
	 */
	public static final AppMgr getInstance(TYPE type){
		if(type == TYPE.Profiling){
			return instanceProfiling;
		}else if(type == TYPE.Privacy){
			return instancePrivacy;
		}
        else if(type == TYPE.SSL_intercept){
            return instanceSSL;
        }
        else if(type == TYPE.SSL_intercept_pattern){
            return instanceSSLPattern;
        }
		return null;
	}


	private void notification(Context context, String packageName, String hostName, String ip, Integer port, int dispatcherId, int originatorId, Boolean isclq, Boolean suspicious){
		log.info("Notification for " + type + ", packageName:" + packageName + ", host:" + hostName + "(" + ip + ")" + ", port:" + port 
				+ ", dispatcherId:" + dispatcherId + ", originatorId:" + originatorId + ", isclq:" + isclq);
		
		// Privacy items carry no port, so they are merged by host name or IP alone.
		NewItem item = addNewItem(packageName, hostName, ip, type == TYPE.Privacy ? null : port, dispatcherId, originatorId, isclq);
		App app = getApp(packageName);
		if(app == null){
			log.warn("App is not exist:" + packageName);
			return;
		}
		updateApp(app, item, suspicious);
		
		setApp(app);
		NewItemActivity.showNotification(context, type, item);
	}
	private void updateApp(App app, NewItem item, Boolean suspicious) {
		Host host = null;
		for(Host h : app.getHosts()){
			if(h.getName().equals(item.getHostName())){
				host = h;
				break;
			}
		}
		// A newly seen host starts in Ask, and addHost then leaves the app in Ask too.
		if(host == null ){
			host = new Host(item.getHostName());
			host.setState(State.Ask);
			app.addHost(host);
		}
		for(String ip : item.getIpAddresses()){
			host.addIPAddress(ip);
		}
		if(suspicious != null)
		    host.setSuspicious(suspicious);
		
		// Ports are tracked only for Profiling; the other types stop at the host level.
		if(this.type == TYPE.Profiling){
			Port port = null;
			for(Port p : host.getPorts()){
				if(p.getPort() == item.getPortNumber()){
					port = p;
					break;
				}
			}
			if(port == null){
				port = new Port(item.getPortNumber());
				port.setState(State.Ask);
				host.addPort(port);
			}
		}
	}
	/**
	 * Merges repeated requests. An existing item matches when the package is equal, the host name
	 * is equal or the IP is already recorded, and the two ports are both null or equal. For
	 * example, an item for package p, host h, port 443 absorbs a later call for host g whose IP it
	 * already holds, provided that call's port is 443. Every call, merged or new, appends its
	 * dispatcher and originator ids as a callback.
	 */
	public synchronized NewItem addNewItem(String packageName, String hostName, String ip, Integer port, int dispatcherId, int originatorId, Boolean isclq){
		NewItem newItem = null;
		for(int i = 0; i< newItems.size(); i++){
			NewItem item = newItems.get(i);
			if(item.getPackageName().equals(packageName)){
				if((item.getHostName().equals(hostName) || (ip != null && item.getIpAddresses().contains(ip))) 
						&& ((item.getPortNumber() == null && port == null) || (port != null && port.equals(item.getPortNumber())))){
					newItem = item;
					break;
				}
			}
		}
		if(newItem == null){
			newItem = new NewItem(packageName, hostName, port);
			newItems.add(newItem);
		}
		if(ip != null){
            newItem.addIPAddress(ip);
        }
		newItem.addCallBack(dispatcherId, originatorId, isclq);
		
		return newItem;
	}

	/**
	 * Arrays.asList gives a fixed-size view of the engine's array, so adding or removing apps
	 * through it throws.
	 */
	public List<App> getApps(){
		return Arrays.asList(OCEngine.getApps(type.ordinal()));
	}

	/**
	 * Privacy decisions go to the cookie path and ignore remember; every other type goes to the
	 * connection path.
	 */
	public void newItemDecided(int dispatcherId, int originatorId, boolean allow, boolean remember){
		if(type == TYPE.Privacy)
			OCEngine.suspiciousCookieDecided(dispatcherId, originatorId, allow);
		else
			OCEngine.outConnectionDecided(dispatcherId, originatorId, allow, remember);
	}
	public void notificationPrivacy(Context context, String packageName, String hostName, int dispatcherId, int originatorId, Boolean suspicious){
		notification(context, packageName, hostName, null, null, dispatcherId, originatorId, null, suspicious);
	}
	public void notificationProfiling(Context context, String packageName, String hostName, String ip, Integer port, int dispatcherId, int originatorId, Boolean isclq){
		notification(context, packageName, hostName, ip, port, dispatcherId, originatorId,isclq, null);
	}
	public synchronized NewItem removeNewItem(int id) {
		for(int i = 0; i< newItems.size(); i++){
			NewItem item = newItems.get(i);
			if(item.getId() == id){
				newItems.remove(i);
				return item;
			}
		}
		return null;
	}	
	public void resetApps(){
		OCEngine.resetApps(type.ordinal());
	}
	
	public void setApp(App app){
		OCEngine.setApp(type.ordinal(), app);
		if(appListener != null)
			try {
				log.info("Notify App chaged:" + app.getName());
				appListener.onAppChanged(app);
			} catch (Exception e) {
				log.warnWithThrowable("Failed to nofiy app change", e);
			}
	}

	public void setAppListener(AppListener appListener) {
		this.appListener = appListener;
	}
}
