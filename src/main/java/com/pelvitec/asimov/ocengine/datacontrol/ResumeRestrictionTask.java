/*
 * Runs when the pause alarm fires: it re-applies category blocking, clears the monitor's paused
 * flag, then broadcasts that restriction is no longer paused.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

final class ResumeRestrictionTask implements Runnable {
	final DataControlMonitor owner;
	ResumeRestrictionTask(DataControlMonitor dcm) {
		this.owner = dcm;
	}

	@Override
	public final void run() {
		owner.categoryController.resume();
		owner.paused = false;
		DataControlMonitor.broadcastPauseStatus(false);
	}
}
