package com.pelvitec.asimov.ocengine.datacontrol;

import com.pelvitec.asimov.ocengine.DataBlocker;
import com.pelvitec.crypto.TaggedLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the condition to category mappings and the restriction
 * tracking for each category that should be restricted.
 *
 * This class tracks the following: <br>
 * <ul>
 * <li>When a condition becomes active, <code>addActiveCondition()</code> should be called
 * <li>When a condition becomes inactive, <code>removeActiveCondition()</code> should be called
 * <li>When a category's conditions are set, <code>setCategoryConditions()</code> should be called
 * </ul>
 *
 * The category-to-condition map is obtained from DataControl by the call to
 * <code>getCategoryBlock(category)</code>. When condition to category mappings change,
 * this class can call <code>setCategoryBlock(category, mask)</code> so that the change is persisted.
 *
 */
public class DataCategoryController {
    private static final TaggedLogger LOG = TaggedLogger.getInstance(DataCategoryController.class);
    private Map<DataCategory, List<DataCondition>> conditionsByCategory = new HashMap<DataCategory, List<DataCondition>>();
    private Map<DataCategory, List<DataCondition>> activeConditionsByCategory = new HashMap<DataCategory, List<DataCondition>>();
    private volatile boolean paused; // Track if paused

    /**
     * Constructor.
     * Create two maps: DataCondition and DataCategory, one to track where the conditions are
     * activated, and a second to track where data usage is being blocked due to conditions.
     * Read the conditions for each caterogy from DataControl to populate the category conditions
     * map.
     */
    public DataCategoryController() {
        // Every category needs both lists before the second loop, because setCategoryConditions
        // clears the list in place and getConditionMask and the add/remove methods look them up.
        for (DataCategory category : DataCategory.values()) {
            conditionsByCategory.put(category, new ArrayList<DataCondition>());
            activeConditionsByCategory.put(category, new ArrayList<DataCondition>());
        }

        // The mask is read from DataControl and applied without persisting, so the stored value is
        // not written back unchanged.
        for (DataCategory category : DataCategory.values()) {
            int nMask = DataControl.getInstance().getCategoryBlock(category);
            setCategoryConditions(category, nMask, false);
        }
    }

    /**
     * Set the category blocked state, and call the appropriate method in DataBlocker.
     *
     * @param category
     * @param blocked
     */
    private void setCategoryBlocked(DataCategory category, boolean blocked) {
        // Only ALL and BACKGROUND reach DataBlocker; for any other category this method only logs.
        if(TaggedLogger.isDebugEnabled())
        	LOG.debug("setCategoryBlocked DataCategory:" + category + " blocked:" + blocked + " paused:" + paused);
        // While paused, DataBlocker is always told to unblock, but the active condition lists are
        // kept, so resume() can restore the earlier state.
        if (DataCategory.DATA_CATEGORY_ALL == category) {
            DataBlocker.getInstance().setBlockAll(!paused && blocked);
        } else if (DataCategory.DATA_CATEGORY_BACKGROUND == category ) {
            DataBlocker.getInstance().setBlockBackground(!paused && blocked);
        }
    }

    /**
     * refresh the blocking state of a category according to its active conditions
     *
     * @param category the category to update
     */
    private void updateCategoryBlocked(DataCategory category) {
        setCategoryBlocked(category, isCategoryBlocked(category));
    }

    /**
     * returns the condition mapping for the given category
     * @param category the category to get the condition for
     * @return the condition mask for the given category
     */
    public final int getConditionMask(DataCategory category) {
        // ORs the bit of every mapped condition, e.g. conditions with bits 1 and 4 give a mask of
        // 5; a category with no conditions gives 0.
        int mask = 0;
        List<DataCondition> conditions = conditionsByCategory.get(category);
        if(conditions != null) {
            for(DataCondition condition : conditions) {
                mask |= condition.getBit();
            }
        }
        return mask;
    }

    /**
     * set the condition mapping to the specified category. When persist is set, the changes
     * are also written to DataControl.
     *
     * @param category The category to set the conditions for
     * @param condition_mask a bitmask of conditions that control this category
     * @param persist whether to write the mask to DataControl
     */
    public final void setCategoryConditions(DataCategory category, int condition_mask, boolean persist) {
        // First, populate our condition list for the category.
        List<DataCondition> conditions = conditionsByCategory.get(category);
        // The list object stays in the map and is only refilled, so nothing else needs to replace
        // it. Active conditions are not recomputed here; callers follow up with
        // setActiveConditions.
        conditions.clear();
        for (DataCondition condition : DataCondition.values()) {
            if (DataCondition.matchesMask(condition_mask, condition)) {
                conditions.add(condition);
            }
        }

        // persist only when requested
        if(persist)
        {
            DataControl.getInstance().setCategoryBlock(category, condition_mask);
        }
    }

    /**
     * set the set of active conditions for the given category. This function is usually used
     * by the DataControlMonitor when changing conditions.
     *
     * @param category the category to change the condition set for
     * @param active_conditions a list of currently active conditions
     */
    public final void setActiveConditions(DataCategory category, Map<DataCondition, Boolean> active_conditions) {
        // The list from the map is cleared and refilled in place, so the map sees the result
        // without a put.
        List<DataCondition> conditions = activeConditionsByCategory.get(category);
        if(conditions == null) {
            conditions = new ArrayList<DataCondition>();
        }
        conditions.clear();

        // iterate through all the conditions active for the specified category,
        // and compare their status to the active status according to the param list
        for (DataCondition condition : conditionsByCategory.get(category)) {
            // A condition never reported (no plan set yet) has no entry and counts as inactive.
            boolean active = Boolean.TRUE.equals(active_conditions.get(condition));
            if(active) {
                conditions.add(condition);
            }
        }

        // Pushes the recomputed state to DataBlocker; an empty active list unblocks the category.
        updateCategoryBlocked(category);
    }

    /**
     * adds a condition to the active condition map in all categories which have
     * that condition associated with them.
     *
     * This function is used by the DataControlMonitor to change the active/inactive status of
     * every condition in every category.
     *
     * @param condition The condition to turn on
     */
    public final void addActiveCondition(DataCondition condition) {
        // The key set holds every DataCategory, filled by the constructor.
        for (DataCategory category : conditionsByCategory.keySet()) {

            List<DataCondition> conditions = conditionsByCategory.get(category);
            if(conditions != null && conditions.contains(condition)) {
                List<DataCondition> active_conditions = activeConditionsByCategory.get(category);
                // The contains check keeps the active list free of duplicates, so one
                // removeActiveCondition call fully clears a condition.
                if(active_conditions != null && !active_conditions.contains(condition)) {
                    active_conditions.add(condition);
                }
                // Blocking again when already blocked has no added effect; setCategoryBlocked
                // still honours the pause flag.
                setCategoryBlocked(category, true);
            }
        }
    }

    /**
     * Check whether there exists at least one of the specified conditions for any category
     * activated
     * @return true if any of the conditions are selected
     */
    public final boolean hasBlockingCondition() {
        // Checks the configured mappings, not the active conditions: a category with conditions
        // counts even if none of them is currently active.
        boolean has_all = false;
        boolean has_background = false;

        // check for the existence of a condition in the ALL category or BACKGROUND category.

        List<DataCondition> all_conditions = conditionsByCategory.get(DataCategory.DATA_CATEGORY_ALL);
        if(!all_conditions.isEmpty()) {
            has_all = true;
        }

        List<DataCondition> bgrnd_conditions = conditionsByCategory.get(DataCategory.DATA_CATEGORY_BACKGROUND);
        if(!bgrnd_conditions.isEmpty()) {
            has_background = true;
        }

        LOG.debug("has all data condition:" + has_all +", background condition:" + has_background);
        return has_all || has_background;
    }

    /**
     * Check if a category is blocked given the specified category mask.
     * This provides a mechanism to use a bitmask of categories and determine if any of them
     * are blocked.
     *
     * @param category_mask
     * @return true if any category in the mask is blocked, otherwise false
     */
    public final boolean isCategoryMaskBlocked(int category_mask) {
        // While paused, no category mask is reported as blocked, whatever the active conditions.
        if(!paused) {
            for (DataCategory category : DataCategory.values()) {
                // True if any category selected by the mask has an active condition, e.g. a mask
                // covering ALL and BACKGROUND with only BACKGROUND active returns true.
                if (DataCategory.matchesMask(category_mask, category) && isCategoryBlocked(category)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * killswitch.
     * freezes all category blocks so that all of them are deactivated.
     * resume() must be called before any blocked states will be recognized.
     */
    public final void pause() {
        // The flag must be set before the updates, so setCategoryBlocked sends "unblocked" for
        // every category.
        paused = true;
        for (DataCategory category : activeConditionsByCategory.keySet()) {
            updateCategoryBlocked(category);
        }
    }

    /**
     * remove an active condition and remove the blocked status for any
     * categories that have no more conditions setup for that category
     *
     * @param condition The condition to remove
     */
    public final void removeActiveCondition(DataCondition condition) {
        for (DataCategory category : conditionsByCategory.keySet()) {
            List<DataCondition> conditions = conditionsByCategory.get(category);
            if(conditions != null && conditions.contains(condition)) {
                List<DataCondition> active_conditions = activeConditionsByCategory.get(category);
                if(active_conditions != null && active_conditions.contains(condition)) {
                    active_conditions.remove(condition);
                }

                // The category is unblocked only when no other active condition remains; with
                // another condition still active it stays blocked.
                if( active_conditions == null || active_conditions.isEmpty() ) {
                    setCategoryBlocked(category, false);
                }
            }
        }
    }

    /**
     * lookup the value of the blocked attribute for a specified category.
     *
     * @param category The category to check.
     * @return true if the category is blocked, otherwise false.
     */
    public final boolean isCategoryBlocked(DataCategory category) {
        List<DataCondition> active_conditions = activeConditionsByCategory.get(category);
        // Does not look at the pause flag, so it reports the blocked state that resume() would
        // restore.
        return active_conditions != null && !active_conditions.isEmpty();
    }

    /**
     * stop pausing for all categories.
     * call this function to restore the controller status to the pre-paused status
     */
    public final void resume() {
        // Cleared before the updates so each category's real blocked state is sent to DataBlocker
        // again.
        paused = false;
        for (DataCategory category : activeConditionsByCategory.keySet()) {
            updateCategoryBlocked(category);
        }
    }
}
