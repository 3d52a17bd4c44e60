package com.pelvitec.asimov.ocengine.datacontrol;

import com.pelvitec.crypto.TaggedLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * responsible for granular, per-condition management of the warning
 * enabled/displayed status
 *
 * Condition stores each enabled status
 * if the enabled option is set for a warning, and it is triggered
 * the displayed attribute is set to true
 *
 */
public class DataControlWarning {
    private static final TaggedLogger LOG = TaggedLogger.getInstance(DataControlWarning.class);
    private Map<DataCondition, Boolean> warningEnabled = new HashMap<DataCondition, Boolean>();
    private Map<DataCondition, Boolean> warningShown = new HashMap<DataCondition, Boolean>();

    /**
     * constructor. reads the enabled status of each warning from DataControl
     */
    public DataControlWarning() {
        for(DataCondition condition : DataCondition.values()) {
            // Enabled states are read once here; later changes arrive through setWarningEnabled.
            warningEnabled.put(condition, DataControl.getInstance().isWarnOptionEnabled(condition));
        }
    }

    /**
     * resets each of the shown warnings except for the roaming warning
     */
    public final void resetShownWarnings() {
        for(DataCondition condition : DataCondition.values()) {
            // The roaming flag is kept; only showRoamingWarning changes it.
            if(DataCondition.ROAMING != condition) {
                warningShown.put(condition, false);
            }
        }
    }

    /**
     * sets the warning status to shown if the warning is enabled
     * @param condition
     */
    public final void showBytesWarning(DataCondition condition) {
        if(TaggedLogger.isDebugEnabled())
        	LOG.debug("DataControlWarning showBytesWarning condition:" + condition);

        boolean enabled = false;
        // A condition with no entry counts as disabled, so its warning is never marked shown.
        Boolean e = warningEnabled.get(condition);
        if(e != null) {
            enabled = e;
        }

        if(enabled) {
            warningShown.put(condition, true);
        }
    }

    /**
     * callback for when a warning option is enabled/disabled
     * @param condition
     * @param enabled
     */
    public final void setWarningEnabled(DataCondition condition, boolean enabled) {
        Boolean s = warningShown.get(condition);
        boolean shown = false;
        if(s != null) {
            shown = s;
        }
        // Disabling a shown warning clears its shown flag; enabling leaves the flag unchanged.
        if(shown && !enabled) {
            warningShown.put(condition, false);
        }

        warningEnabled.put(condition, enabled);
    }

    /**
     * records whether the roaming warning is shown
     * @param shown
     * @param usedMb
     */
    public final void showRoamingWarning(boolean shown, int usedMb) {
        if(TaggedLogger.isDebugEnabled())
        	LOG.debug("DataControlWarning showRoamingWarning shown:" + shown +" usedMB:" + usedMb);

        // Stored whether or not the roaming warning option is enabled.
        warningShown.put(DataCondition.ROAMING, shown);
    }
}
