/*
 * Groups quality details for one HexCenterLocation, keyed by network type. putLevel builds a
 * QoeDetail that points back to this info and replaces any earlier entry for that network.
 * getLevels returns the internal map itself, so changes made by callers show up here.
 */
package com.pelvitec.db;

import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;

import java.util.HashMap;
import java.util.Map;

public final class QoeInfo {
	private HexCenterLocation location;
	private Map<NetworkType, QoeDetail> levels;
	
	public QoeInfo(HexCenterLocation location) {
		this.location = location;
		this.levels = new HashMap<NetworkType, QoeDetail>(); 
	}
	
	public final HexCenterLocation getLocation() {
		return this.location;
	}
	
	public final void putLevel(NetworkType network, int packetLoss, int qualityScore, int rtt, long duration) {
		// simply overwrite duration here
		this.levels.put(network, new QoeDetail(this, packetLoss, qualityScore, rtt, duration));
	}
	
	public final Map<NetworkType, QoeDetail> getLevels() {
		return this.levels;
	}
}
