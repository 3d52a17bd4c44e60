/*
 * Holds a host with an integer category and a protocol value. They are set only in the constructor
 * and read through getters, with no parceling or equality logic.
 */
package com.pelvitec.asimov.ocengine.common;

public final class HostCategoryEntry {
	private String host = null;
	private int category = 0;
	private int protocol = 0;
	
	public HostCategoryEntry(final String host, int category, int protocol) {
		this.host = host;
		this.category = category;
		this.protocol = protocol;
	}

	public final int getCategory() {
		return category;
	}

	public final int getProtocol() {
		return protocol;
	}
	
	public final String getHost() {
		return host;
	}


}
