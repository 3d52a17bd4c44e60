package com.pelvitec.asimov.ocengine.ad;

/**
 * What happens to the ads of a config: Mark only counts them, Block blocks them. AdCfg parcels
 * the ordinal, so keep the constant order fixed.
 */
public enum AdState {
	Mark, Block
}
