/*
 * On each timer tick, polls AudioManager and reports only changes in music playback to
 * DataBlocker, the native engine and the statistics log.
 */
package com.pelvitec.asimov.ocengine;

import android.media.AudioManager;

import com.pelvitec.db.StatisticService;

import java.util.TimerTask;

/**
 * Check music playing state
 */
final class MusicActivityMonitor extends TimerTask {

	/**
	 * The last state reported. It starts false, so music that is already playing at the first tick
	 * counts as a start and is reported.
	 */
	private boolean musicWasActive = false;
	
	final OCEngineService service;
	final AudioManager audioManager;
	
	MusicActivityMonitor(OCEngineService aThis, AudioManager audioManager) {
        this.service = aThis;
        this.audioManager = audioManager;
    
    }

	@Override
	public final void run() {
		if (!audioManager.isMusicActive()) {
			if (musicWasActive) {
				// false means no music, which sets mediaFocusOff and can enable background
				// blocking.
				DataBlocker.getInstance().setMediaState(false);
				OCEngine.onMediaStateChanged(false);
				// Flipped to match the state just reported, so later ticks in the same state
				// report nothing.
				musicWasActive = !musicWasActive;
                //log event
				StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 2, false);
			}
		} else {
			if (!musicWasActive) {
				DataBlocker.getInstance().setMediaState(true);
				OCEngine.onMediaStateChanged(true);
				musicWasActive = !musicWasActive;
                //log event
				StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 2, true);
			}
		}
	}
}
