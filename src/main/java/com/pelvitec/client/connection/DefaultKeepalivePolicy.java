package com.pelvitec.client.connection;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;

/**
 * Keepalive policy that grows the sending interval while keepalives succeed
 * and falls back after repeated failures.
 */
public class DefaultKeepalivePolicy implements KeepalivePolicy {

	public static final TaggedLogger LOG = TaggedLogger.getInstance(DefaultKeepalivePolicy.class);

	/*
	 * Default keepalive configuration.
	 */
	public static final KeepaliveConfig DEFAULTS = new KeepaliveConfig();
	
	/*
	 * Last activity in msecs.
	 */
	protected volatile long lastActivity = 0;
    
	/*
	 * keepalive interval, current state
	 * -1 not initialized
	 * 0 Keepalive disabled
	 * >0 Keepalive interval in msecs
 	 */
	protected volatile int keepaliveInterval = -1; 
	
	/*
	 * initial keepalive interval, defined by constructor, never changed
	 * -1 not initialized
	 * 0 Keepalive disabled
	 * >0 Keepalive interval in msecs
	 */
	protected volatile int initialKeepaliveInterval = -1;
	
	/*
	 * maximum keepalive interval, configured
	 * -1 not initialized
	 * 0 Keepalive disabled
	 * >0 Keepalive interval in msecs
	 */
	protected volatile int maxKeepaliveInterval = -1;
	
	/*
	 * minimum keepalive interval, configured
	 * -1 not initialized
	 * 0 Keepalive disabled
	 * >0 Keepalive interval in msecs
	 */
	protected volatile int minKeepaliveInterval = -1;

	/*
	 * keepalive interval step, configured duration to add to keepalive interval between the sending
	 * of each individual keepalive.
	 * -1 not initialized
	 * 0 Keepalive disabled
	 * >0 Keepalive interval in msecs
	 */
	protected volatile int keepaliveIntervalStep = 1000;
    
	/*
	 * keepalive maximum retry, number of successful keepalives accepted while holding the
	 * previous interval before leaving hold mode.
	 */
	protected volatile int maxRetries = 3;
    
	/*
	 * keepalive timeout, the maximum amount of time to send a keepalive and start being aware of
	 * a timeout.
	 * -1 not initialized
	 * 0 Keepalive disabled
	 * >0 Keepalive interval in msecs
	 */
	protected volatile int keepaliveTimeout = -1;

	/*
	 * Indicates the result of the last keepalive call.
	 */
	boolean lastKeepaliveOk = true;
    
	/*
	 * Whether the interval is held at the last good value after failures.
	 */
	protected boolean holdMode = false;

	/*
	 * Protected last known good interval used to reset the current interval when necesary
	 */
	protected int lastGoodInterval = keepaliveInterval;

	/*
	 * Keepalive success flag, reported in trace logs.
	 */
	protected boolean keepaliveSucceeded = false;


	protected volatile int inactivityTimeout;
	protected volatile boolean inactivityDisconnect;


	/**
	 * Resource values are in seconds and are scaled to milliseconds, so an interval of 60 becomes
	 * 60000. Any nonzero inactivity-disconnect resource enables the flag.
	 */
	public DefaultKeepalivePolicy(){
		inactivityTimeout = AppContext.appContext.getResources().getInteger(R.integer.settings_inactivity_timeout) * 1000;
		keepaliveTimeout = AppContext.appContext.getResources().getInteger(R.integer.settings_keepalive_timeout) * 1000; 
		inactivityDisconnect = (AppContext.appContext.getResources().getInteger(R.integer.settings_inactivity_disconnect) * 1000 ) == 0 ? false: true;
		keepaliveInterval = AppContext.appContext.getResources().getInteger(R.integer.settings_keepalive_interval) * 1000; 
		initialKeepaliveInterval = keepaliveInterval; 
		lastGoodInterval = keepaliveInterval;
		keepaliveIntervalStep = AppContext.appContext.getResources().getInteger(R.integer.settings_keepalive_interval_step) * 1000; 
		minKeepaliveInterval = AppContext.appContext.getResources().getInteger(R.integer.settings_keepalive_interval_min) * 1000; 
		maxKeepaliveInterval = AppContext.appContext.getResources().getInteger(R.integer.settings_keepalive_interval_max) * 1000; 
		lastActivity = System.currentTimeMillis();
		
		if( LOG.isTraceEnabled() ){
			LOG.trace("min:       "+ minKeepaliveInterval);
			LOG.trace("max:       "+ maxKeepaliveInterval);
			LOG.trace("init:      "+ initialKeepaliveInterval);
			LOG.trace("step:      "+ keepaliveIntervalStep);
			LOG.trace("inact:     "+ inactivityTimeout);
			LOG.trace("timeout:   "+ keepaliveTimeout);
			LOG.trace("max retr:  "+ maxRetries);
		}
	}
	/*
	 * Returns the delay in milliseconds before the next keepalive should be sent
	 * @param lastActivity Last activity time controlled by the caller
	 * @param keepaliveTick Current keepalive tick (logged only)
	 * @return The delay, or -1 if keepalives are disabled
	 */
	@Override
	public final long nextCheckDelay(long lastActivity, long keepaliveTick) {
		
		// Stays -1 when the current interval is 0 or below, for example after falling back to a
		// minimum of 0.
		long delay = -1L;
		
		// Keepalive interval is not initalized, we ignore this call
		if( initialKeepaliveInterval <= 0 ){
			if( LOG.isInfoEnabled() ){
				LOG.info("Keepalive interval <= 0, keepalives disabled");
			}
			return -1;
		}
		
		if ( keepaliveInterval > 0) {
			long now = System.currentTimeMillis();
			
			if (this.lastActivity == 0) {
				//Always wait for interval, an initial call to nextCheckDelay is always done
				if( LOG.isTraceEnabled() ){
					LOG.trace("Initial call, scheduling next call after " + keepaliveInterval);
				}
				this.lastActivity = now;
				delay = keepaliveInterval;
			}else{
				// The parameter lastActivity shadows the field. this.lastActivity is the mark kept
				// by this policy, and the parameter is the caller's own activity time.
				long lastActivityTicks = now - this.lastActivity; //Activity marked by this policy
				long keepaliveTicks = now - lastActivity; //Activity source controlled by caller
				
				// The more recent of the two activities counts. Example: interval 60000, policy
				// mark 50000 ms ago, caller activity 20000 ms ago: idle time is 20000 and the
				// delay is 40000.
				if( keepaliveTicks < lastActivityTicks){ //use the most recent activity
					lastActivityTicks = keepaliveTicks;
				}

				if ( LOG.isTraceEnabled() ) {
					LOG.trace("lastActivityTicks = " + lastActivityTicks);
					LOG.trace("last keepalive internal = " + keepaliveInterval);
					LOG.trace("keepalive ok = " + keepaliveSucceeded + " m_hold = " + holdMode);
					LOG.trace("keepalive tick = " + keepaliveTick);
				}
				
				//Check if the idle time exceeds the configured interval
				if(lastActivityTicks > keepaliveInterval){
					//Keepalive is required on next tick
					delay = 0L;
				}else{
					// A delay of 0 means the idle time already exceeds the interval and a
					// keepalive is due at once.
					if( LOG.isTraceEnabled() ){
						LOG.trace("Next check in " + (keepaliveInterval - lastActivityTicks) + " ms");
					}
					delay = (keepaliveInterval - lastActivityTicks);
				}
			}
		}
		return delay;
	}

	/*
	 * Handles the KeepAlive send status.
	 */
	@Override
	public final void onKeepaliveResult(boolean sendSuccess) {

		if (sendSuccess) { //the last call was successful (even if the previous one failed randomly)
			// was the last Keepalive call ok
			lastKeepaliveOk = true;
			// The interval that just worked is saved before it grows, so that a later double
			// failure can fall back to it.
			lastGoodInterval = keepaliveInterval;
			
			if( !holdMode ) {
				if ( LOG.isTraceEnabled() ) {
					LOG.trace("Keepalive was sent successful. Updating the sending period "+ keepaliveInterval / 1000);
				}
				// Max is checked before the step is added, so the interval can end up to one step
				// above it. Example: 290000 with max 300000 and step 30000 gives 320000.
				if ( keepaliveInterval < maxKeepaliveInterval ) {
					keepaliveInterval += keepaliveIntervalStep;
                    if ( LOG.isTraceEnabled() ) {
						LOG.trace("The new sending keepalive period is " + (keepaliveInterval / 1000));
					}
				}
			} else {
				// In hold mode the interval never grows. Retries only count down while the
				// interval is below half the initial one, and hold mode ends when the count
				// reaches 0.
				if ( keepaliveInterval < initialKeepaliveInterval / 2 ) {
					if (--maxRetries <= 0) {
						holdMode = false;	
					}
				}
			}
		} else {//the last call failed

			// A single failure only sets a flag. The interval changes only after two failures in a
			// row.
			if ( lastKeepaliveOk ) { //the keepalive before the last was successful
				if ( LOG.isTraceEnabled() ) {
					LOG.trace("Keepalive failed to be sent. It might be a random failure");
				}
				lastKeepaliveOk = false;
			} else {//the two last keepalives failed
				// Resetting the flag makes the next failure count as a first failure again.
				lastKeepaliveOk = true;
				if ( keepaliveInterval == lastGoodInterval ) { //the current one already is NOT ok so make it min
					// If the failing interval already was the last good one, fall back to the
					// initial interval when above it, otherwise to the minimum. Example: initial
					// 60000, current 90000 gives 60000; current 60000 gives the minimum.
					keepaliveInterval = (keepaliveInterval > initialKeepaliveInterval) ? initialKeepaliveInterval : minKeepaliveInterval;
					lastGoodInterval = keepaliveInterval;
					holdMode = false;
					if ( LOG.isTraceEnabled() ) {
						LOG.trace("Keepalive failed to be sent. Sending period reset to " + (keepaliveInterval / 1000));
					}
				} else { //the current one is good to give it another chance
					// Retry at the last interval that worked, in hold mode, with three retries to
					// count down.
					keepaliveInterval = lastGoodInterval;
					holdMode = true;
                    maxRetries = 3;
					if ( LOG.isTraceEnabled() ) {
						LOG.trace("Keepalive failed to be sent. Set to the previous interval: " + (keepaliveInterval / 1000));
					}

					if ( LOG.isTraceEnabled() ) {
						LOG.trace("interval:  " + keepaliveInterval);
						LOG.trace("lastsent:  " + lastActivity);
						LOG.trace("lastgood:  " + lastGoodInterval);
						LOG.trace("lastok:    " + lastKeepaliveOk);
						LOG.trace("keepal ok: " + keepaliveSucceeded);
						LOG.trace("holding:   " + holdMode);
					}
				}
			}
		}
	}
	
	@Override
	public final boolean isEnabled() {
		// Reports only the inactivity-disconnect setting. Keepalives can still run while this
		// returns false.
		return inactivityDisconnect;
	}
	
	@Override
	public final void markActivity() {
		lastActivity = System.currentTimeMillis();
	}
	
	@Override
	public final int getInactivityTimeout() {
	    return inactivityTimeout;
    }
	
	@Override
	public final int getKeepaliveTimeout() {
	    return keepaliveTimeout;
    }

}
