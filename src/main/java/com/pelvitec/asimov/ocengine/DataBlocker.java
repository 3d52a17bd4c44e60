/*
 * Decides whether device data should be blocked, and pushes that verdict to the service, to the
 * system mobile-data setting and to the native engine. One shared instance holds five flags. Each
 * setter computes the verdict before and after changing its flag, and calls applyBlock only when
 * the verdict flips. applyBlock does nothing until attach has stored the service. attach also
 * reads the current screen and music state and applies the verdict whatever it was before.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.TelephonyStateMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataBlocker {

	private static final TaggedLogger LOG = TaggedLogger.getInstance(DataBlocker.class);
	
	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance always
	 * returns this one object.
	 */
	private static DataBlocker INSTANCE = new DataBlocker();

	/**
	 * Set only by attach. While it is null, applyBlock logs and returns without blocking or
	 * unblocking anything.
	 */
	OCEngineService service;

	boolean blockAll = false;
	boolean blockBackground = false;
	boolean screenOff = false;
	/**
	 * mediaFocusOff and gpsOff are volatile, and setMediaState is called from the music monitor's
	 * timer thread. gpsOff starts true, so until a GPS report arrives the GPS condition counts as
	 * off.
	 */
	volatile boolean mediaFocusOff = false;
	volatile boolean gpsOff = true;
	
	private DataBlocker() {
	}
	
	public static DataBlocker getInstance() {
		return INSTANCE;
	}
	
	private boolean shouldBlock() {
		
		if (TaggedLogger.isDebugEnabled()) {
			LOG.info("verdict block, screen_off:" + screenOff + ", gps_off:" + gpsOff
					+ ", media_focus_off:" + mediaFocusOff
					+ ", bg_block:" + blockBackground + ", all_block:" + blockAll);
		}
		
		// blockAll alone is enough to block. Background blocking needs all four conditions.
		// Example: blockBackground, screenOff and gpsOff are true but music plays, so
		// mediaFocusOff is false and the result is false.
		return blockAll || (blockBackground && screenOff && gpsOff && mediaFocusOff);
	}
	
	public final void attach(OCEngineService vpnService) {
		
		this.service = vpnService;
		
		//init data blocker state
	    PowerManager pm = (PowerManager) AppContext.appContext.getSystemService(Context.POWER_SERVICE);
        // Seeds the screen and music flags from the live system state, so the first verdict does
        // not rest on the field defaults.
        screenOff = !pm.isScreenOn();
        
        AudioManager audioManager = (AudioManager) AppContext.appContext.getSystemService(Context.AUDIO_SERVICE);
        mediaFocusOff = !audioManager.isMusicActive();

		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("screenStateChanged all_block: " + blockAll + " bg_block:" + blockBackground + " screen_off:" + screenOff);
		}

		// Applied even when nothing changed, because attach is the first point at which applyBlock
		// can reach the service.
		if (shouldBlock()) {
			applyBlock(true);
		} else {
			applyBlock(false);
		}
	}

	public final void setBlockAll(boolean status) {

		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("setBlockForAllData : " + status);
		}
		
		// The verdict is captured before the change. A flag change that leaves the verdict the
		// same triggers nothing, for example clearing blockAll while all the background conditions
		// still hold.
		boolean oldblock = shouldBlock();
		
		blockAll = status;
		
		boolean block = shouldBlock();
		
		// apply only when status changes
		if (oldblock != block) {
			applyBlock(block);
		}
		
	}

	public final void setBlockBackground(boolean status) {

		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("setBlockForBackground : " + status);
		}

		boolean oldblock = shouldBlock();
		
		blockBackground = status;
		
		boolean block = shouldBlock();
		
		// apply only when status changes
		if (oldblock != block) {
			applyBlock(block);
		}

	}

	public final boolean isBlockAll() {
		return blockAll;
	}

	public final void setScreenState(boolean on) {
		
		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("screenStateChanged : " + on);
		}
		
		boolean oldblock = shouldBlock();
		
		screenOff = !on;
		
		boolean block = shouldBlock();
		
		// apply only when status changes
		if (oldblock != block) {
			applyBlock(block);
		}
	}
	
	public final void setGpsState(boolean on) {
		
		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("onGpsStateChanged : " + on);
		}
		
		boolean oldblock = shouldBlock();
		
		gpsOff = !on;
		
		boolean block = shouldBlock();
		
		// apply only when status changes
		if (oldblock != block) {
			applyBlock(block);
		}
		
	}

	public final void setMediaState(boolean on) {

		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("onMediaStateChanged : " + on);
		}
		
		boolean oldblock = shouldBlock();
		
		mediaFocusOff = !on;
		
		boolean block = shouldBlock();
		
		// apply only when status changes
		if (oldblock != block) {
			applyBlock(block);
		}
		
	}
	
	public final void applyBlock(boolean block) {
		if(service == null) {
			if (TaggedLogger.isInfoEnabled()) {
				LOG.info("doBlock , not init yet ");
			}
			return;			
		}
		
		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("doBlock , try system " + (block ? "block" : "unblock"));
		}

		// try block on system level unless blocking through the service failed
		if (service.sendPollStatus(block) || !block) {
			ConnectivityManager cm = (ConnectivityManager) AppContext.appContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				Method method;
				// Looks up setMobileDataEnabled(boolean) by reflection and passes !block, so
				// blocking turns mobile data off. Any reflection exception is printed and
				// swallowed, and the native call below still runs.
				method = ConnectivityManager.class.getMethod("setMobileDataEnabled", Boolean.TYPE);
				method.setAccessible(true);
				method.invoke(cm, !block);
				// Reached only when the invoke succeeded. OCDataRestrictDetector reads this flag
				// to decide whether to check for restriction.
				TelephonyStateMonitor.mobileDataConnected = !block;
			} catch (SecurityException ex) {
				ex.printStackTrace();
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex1) {
				ex1.printStackTrace();
			} catch (InvocationTargetException ex2) {
				ex2.printStackTrace();
			}
		}

		// try block at native level
		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("doBlock, try native block ");
		}
		// Runs on every call once a service is attached, whatever happened at the system level.
		OCEngine.setBlockForAllData(block);
	}

	/**
	 * True while any blocking is switched on: all data, or background data.
	 */
	public final boolean isEnabled() {
		// Ignores the screen, GPS and media flags, so true does not mean data is blocked now. For
		// example, with blockBackground set and the screen on, this returns true while the verdict
		// is false.
		return blockAll || blockBackground;
	}
}
