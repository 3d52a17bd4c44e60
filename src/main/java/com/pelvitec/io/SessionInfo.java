/*
 * Records a session's address, type, ordering, encryption and priority with two clocks that both
 * start at construction. isIdleFor measures from the last touch and isExpiredSince from creation,
 * and a limit of 0 makes either check return false.
 */
package com.pelvitec.io;

public final class SessionInfo
{
	private PacketAddress address;
	private short type;
	private boolean ordered;
	private boolean encrypted;
	private byte priority;
	private long lastUsedMillis;
	private long createdMillis;
	
	public SessionInfo(PacketAddress address_, short type_, boolean ordered_, boolean encrypted_,
			byte priority_)
	{
		address = address_;
		type = type_;
		ordered = ordered_;
		encrypted = encrypted_;
		priority = priority_;
		lastUsedMillis = System.currentTimeMillis();
		createdMillis = System.currentTimeMillis();
	}
	
	public final PacketAddress getAddress()
	{
		return address;
	}
	
	public final boolean isIdleFor(long millis)
	{
		if (millis == 0)
			return false;
		
		long elapsed = System.currentTimeMillis() - lastUsedMillis;
		
		return (elapsed > millis);
	}
	
	public final short getType()
	{
		return type;
	}
	
	public final boolean isExpiredSince(long millis)
	{
		if (millis == 0)
			return false;
		
		long elapsed = System.currentTimeMillis() - createdMillis;
		
		return (elapsed > millis);
	}
	
	public final boolean isOrdered()
	{
		return ordered;
	}
	
	public final boolean isEncrypted()
	{
		return encrypted;
	}
	
	public final byte getPriority()
	{
		return priority;
	}
	
	/**
	 * Resets only the idle clock; the age used by isExpiredSince is unaffected.
	 */
	public final void touch()
	{
		lastUsedMillis = System.currentTimeMillis();
	}

}
