package com.pelvitec.asimov.ocengine.common;

import java.io.Serializable;

/**
 * QoE readings of one network type in one hexagon: the sum and number of the readings, the
 * newest reading and its timestamp. It travels inside HexagonQoeSummary's Bundle, so it must stay
 * Serializable.
 */
public class NetworkTypeStats implements Serializable {
	private final int qoeSum;
	private final int readingCount;
	private final int lastQoe;
	private final long timestamp;

	public NetworkTypeStats(int qoeSum, int readingCount, int lastQoe, long timestamp) {
		super();
		this.qoeSum = qoeSum;
		this.readingCount = readingCount;
		this.lastQoe = lastQoe;
		this.timestamp = timestamp;
	}

	public final int getQoeSum() {
		return qoeSum;
	}

	public final int getReadingCount() {
		return readingCount;
	}

	public final int getLastQoe() {
		return lastQoe;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "sum:" + qoeSum + ",count:" + readingCount + ",last:" + lastQoe + ",time:" + timestamp;
	}
}
