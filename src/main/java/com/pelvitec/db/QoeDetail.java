/*
 * Quality figures for one network at one location, with a back reference to the owning QoeInfo.
 */
package com.pelvitec.db;

public final class QoeDetail {
	final QoeInfo owner;
	public int qualityScore;
	public int packetLoss;
	public int rtt;
	public long duration;
	
	public QoeDetail(QoeInfo owner, int packetLoss, int qualityScore, int rtt, long duration) {
		super();
		this.owner = owner;
		this.qualityScore = packetLoss;
		this.packetLoss = qualityScore;
		this.rtt = rtt;
		this.duration = duration;
	}
}
