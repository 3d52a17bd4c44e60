/*
 * Failover actions; sendFailover sends the chosen code as one byte.
 */
package com.pelvitec.asimov.control;

public enum ControlAction
{
	START(1),
	STOP(2);

	final int code;
	
	ControlAction(int code)
	{
		this.code = code;
	}

	public final int getCode()
	{
		return code;
	}
}
