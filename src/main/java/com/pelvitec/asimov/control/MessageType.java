/*
 * Control message kinds; the code becomes the second header byte and the description appears in
 * the send log.
 */
package com.pelvitec.asimov.control;

enum MessageType
{
	SHU(4, "shutdown"),
	FLO(12, "failover");

	private final int code;
	private final String description;

	MessageType(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	public final int getCode()
	{
		return code;
	}

	public final String getDescription()
	{
		return description;
	}
}
