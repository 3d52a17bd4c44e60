/*
 * Public value holding one network quality sample: time, network type, server, RTT, packet loss,
 * sample size, a value and up to three hex-centre locations. The fields are public and set once by
 * the constructor. toString renders them for logging.
 */
package com.pelvitec.db;

/**
 * QoE raw data to be pushed into db
 *
 */
public final class NetworkQualityRecord {
	public long timeStamp;
	public int networkType;
	public String server;
	public int rtt;
	public int packetLoss;
	public int sampleSize;
	public int value;
	public HexCenterLocation location1;
	public HexCenterLocation location2;
	public HexCenterLocation location3;
	
	public NetworkQualityRecord(long timeStamp, int networkType, String server,
			int rtt, int packetLoss, int sampleSize, int value,
			HexCenterLocation location1, HexCenterLocation location2,
			HexCenterLocation location3) {
		super();
		this.timeStamp = timeStamp;
		this.networkType = networkType;
		this.server = server;
		this.rtt = rtt;
		this.packetLoss = packetLoss;
		this.sampleSize = sampleSize;
		this.value = value;
		this.location1 = location1;
		this.location2 = location2;
		this.location3 = location3;
	}
	
	@Override
	public final String toString() {
		// Builds comma-separated key:value pairs, for example
		// "timeStamp:5,networktype:1,server:s,RTT:40,PacketLoss:0,SampleSize:10,Value:3".
		StringBuffer result = new StringBuffer();
		result.append("timeStamp:").append(this.timeStamp).append(",")
		.append("networktype:").append(this.networkType).append(",")
		.append("server:").append(this.server).append(",")
		.append("RTT:").append(this.rtt).append(",")
		.append("PacketLoss:").append(this.packetLoss).append(",")
		.append("SampleSize:").append(this.sampleSize).append(",")
		.append("Value:").append(this.value);
		
		// Each location is appended only when non-null, so a sample with no locations ends at
		// Value.
		if(null != this.location1)
			result.append(",").append("location1:").append(this.location1.toString());
		if(null != this.location2)
			result.append(",").append("location2:").append(this.location2.toString());
		if(null != this.location3)
			result.append(",").append("location3:").append(this.location3.toString());
		return result.toString();
	}
}
