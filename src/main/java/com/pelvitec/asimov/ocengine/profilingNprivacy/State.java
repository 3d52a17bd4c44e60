package com.pelvitec.asimov.ocengine.profilingNprivacy;

/**
 * Decision on an app, host or port. Ordinals are parcelled by App, Host and Port, and
 * ThreeStateButton steps through them in order, so keep the constant order fixed.
 */
public enum State {
	Enabled, Disabled, Ask
}
