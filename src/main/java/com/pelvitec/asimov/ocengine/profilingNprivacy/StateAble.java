package com.pelvitec.asimov.ocengine.profilingNprivacy;

/**
 * An item carrying a State, so Utils.getTotalState can combine a list of them.
 */
public interface StateAble {

	public State getState();

	public void setState(State state);
}
