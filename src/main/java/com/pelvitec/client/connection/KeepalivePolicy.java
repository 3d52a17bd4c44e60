package com.pelvitec.client.connection;

/**
 * KeepalivePolicy interface defines methods to be able to establish and control a keepalive policy
 * which can be use within the ConnectionManager.
 *
 */
public interface KeepalivePolicy {
	/**
	 * Method to get the next check delay of the keepalive policy. This method takes as parameters
	 * the last activity source, in case that this activity is managed externaly and the
	 * current keepalive tick.
	 * @param lastActivity Long that define the last activity.
	 * @param keepaliveTick Long that define the current keepalive tick.
	 */
	public long nextCheckDelay(long lastActivity, long keepaliveTick);
	
	/**
	 * Method that receives as parameter a boolean representing if the keepalive rpc was completed
	 * successfully or not.
	 * @param ok Boolean representing if the keepalive rpc was completed proeprly so.
	 */
	public void onKeepaliveResult(boolean ok);
	
	/**
	 * @return whether disconnecting on inactivity is enabled
	 */
	public boolean isEnabled();
	
	/**
	 * Records the current time as the last activity.
	 */
	public void markActivity();
	
	/**
	 * @return the inactivity timeout in milliseconds
	 */
	public int getInactivityTimeout();

	/**
	 * @return the keepalive timeout in milliseconds
	 */
	public int getKeepaliveTimeout();
}
