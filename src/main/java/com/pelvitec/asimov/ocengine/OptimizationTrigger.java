/*
 * Forwards period-timer events to OptimizationConditionControl: it owns the
 * OptimizationPeriodTimer, relays reschedule to it, and turns each enable or disable firing into
 * setPeriodOptEnabled(true) or setPeriodOptEnabled(false) on the service passed in.
 */
package com.pelvitec.asimov.ocengine;

/**
 * OC engine state trigger
 * 
 */
final class OptimizationTrigger {
	final OptimizationConditionControl engine;

	private OptimizationConditionControl service = null;

	private OptimizationPeriodTimer timer;

	public OptimizationTrigger(OptimizationConditionControl engine, OptimizationConditionControl service) {
		this.engine = engine;
		this.service = null;
		timer = new OptimizationPeriodTimer(this);
		this.service = service;
	}

	public final void reschedule() {
		this.timer.reschedule();
	}

	public final void enableOptimization() {
		this.service.setPeriodOptEnabled(true);
	}

	public final void disableOptimization() {
		this.service.setPeriodOptEnabled(false);
	}
}
