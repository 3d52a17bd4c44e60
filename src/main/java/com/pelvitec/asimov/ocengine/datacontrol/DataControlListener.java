/*
 * Callbacks that DataControl fires after limit or threshold, warn-option and billing-date changes.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

public interface DataControlListener {
	public void onLimitChanged();
	
	public void onWarnOptionChanged(DataCondition condition, boolean isEnable);
	
	public void onBillingDateChanged();
}
