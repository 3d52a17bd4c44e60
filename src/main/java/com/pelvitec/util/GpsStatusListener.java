package com.pelvitec.util;

import android.location.GpsStatus;
import android.location.LocationManager;

import com.pelvitec.asimov.ocengine.DataBlocker;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.StatisticService;

/**
 * Follows the GPS engine turning on and off. Each change goes to the data blocker, to the native
 * engine (the active provider, or an empty one when GPS stopped) and to the event log (type 1).
 */
public class GpsStatusListener implements GpsStatus.Listener {
	private static final TaggedLogger LOG = TaggedLogger.getInstance(GpsStatusListener.class);
	private static final GpsStatusListener instance = new GpsStatusListener();

	private volatile boolean gpsOn = false;

	private GpsStatusListener() {
	}

	public static GpsStatusListener getInstance() {
		return instance;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		boolean on;
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			on = true;
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			on = false;
			break;
		default:
			// first fix and satellite updates do not change the state
			return;
		}
		if (on == gpsOn) {
			return;
		}
		gpsOn = on;
		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("onGpsStatusChanged gps on: " + on);
		}
		DataBlocker.getInstance().setGpsState(on);
		OCEngine.gpsStateChanged(on ? LocationManager.GPS_PROVIDER : "");
		StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 1, on);
	}
}
