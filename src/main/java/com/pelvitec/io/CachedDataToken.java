/*
 * Holds a subscription id and a token fixed at construction, plus server byte counters in and out
 * that callers set and read freely. The token has no getter and appears only in toString.
 */
package com.pelvitec.io;

public class CachedDataToken {

	private final int token;
	private final int subscriptionId;

	private long serverBytesIn;
	private long serverBytesOut;
	
	/**
	 * Arguments come subscription id first, then token, the reverse of the field declarations.
	 */
	public CachedDataToken(int subscriptionId, int token) {
		this.token = token;
		this.subscriptionId = subscriptionId;
	}

	public final long getServerBytesIn() {
		return serverBytesIn;
	}

	public final void setServerBytesIn(long serverBytesIn) {
		this.serverBytesIn = serverBytesIn;
	}

	public final long getServerBytesOut() {
		return serverBytesOut;
	}

	public final void setServerBytesOut(long serverBytesOut) {
		this.serverBytesOut = serverBytesOut;
	}

	public final int getSubscriptionId() {
		return subscriptionId;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("GetCachedDataToken").append(" [");
		buffer.append("token=").append(token);
		buffer.append(", subscriptionId=").append(subscriptionId);
		buffer.append(", serverBytesIn=").append(serverBytesIn);
		buffer.append(", serverBytesOut=").append(serverBytesOut);
		buffer.append("]");
		return buffer.toString();
	}
	
}
