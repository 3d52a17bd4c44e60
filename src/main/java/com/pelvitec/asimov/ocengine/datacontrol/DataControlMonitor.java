package com.pelvitec.asimov.ocengine.datacontrol;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.alarm.Alarm;
import com.pelvitec.client.core.alarm.AlarmBuilder;
import com.pelvitec.client.core.alarm.AlarmType;
import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.TimeUtils;
import com.pelvitec.db.TrafficReportStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <li>Registers for DataControl change events, monitor DataControl data (accessing DataControl database), and refresh all data members
 * based on such change.</li>
 */
public class DataControlMonitor implements DataControlListener
{
    private static final TaggedLogger LOG = TaggedLogger.getInstance(DataControlMonitor.class);
	private static DataControlMonitor instance = null;
    /**
     * Refreshed with the plan window; it is 0 when the day start equals the plan start.
     */
    private long pastDaysUsed = 0;// This variable keep tracking the Traffic start from starting of the monthly limit usage to yesterday.
    private volatile long todayUsed = 0; // This variable keep tracking the mobile Traffic recorded today.
    /**
     * Bytes not yet persisted; onTrafficRecorded and refreshPlanWindow set it back to 0.
     */
    private volatile long todayUsedDetailed = 0; // This Traffic usage will not persist, and it is reset when traffic is recorded or the day is refreshed
    private long planOffset = 0;
    private long planEndTime = -1; // the start of the next day; once passed, the usage counters are refreshed
    /**
     * Package-private so ResumeRestrictionTask can clear it when the pause alarm fires.
     */
    boolean paused = false; // This flag is set to true/false in method startPause/cancelPause to indicate if the traffic restriction is paused. 
    private Alarm resumeAlarm = null; // for restriction resume
    private Runnable resumeTask = null;   // Task to be scheduled when to resume restriction.

    DataCategoryController categoryController;
    private DataControlWarning warningController;

    private Map<DataCondition, Boolean> conditionStates = new HashMap<DataCondition, Boolean>();

    /**
     * Private Constructor for Singleton
     */
    private DataControlMonitor() 
    {
    	categoryController = new DataCategoryController();
    	warningController = new DataControlWarning();
    	
    	// Counters and plan offset must be loaded before checkByteConditions runs in getInstance.
    	refreshPlanWindow();
    	
    	DataControl.getInstance().setListener(this);
    }
    
    /**
     * Because all the data traffic stats are stored by TrafficReportStore and they are categorized by individual application UID,
     * we can not simply add planOffset to TrafficReportStore stored traffic stats.
     * In this method, we do following:
     * 1) Check if the traffic stats List for a DataCategory.DATA_CATEGORY_ALL category has Summary traffic(app="All", Network="Mobile") stats.
     * 2) Add today's usage and the planOffset to the Summary traffic value
     * 3) If no such traffic stats info exists, we create one in the category.
     * 
     * @param category_traffic - a list of category traffic reports.
     */
    private void applyPlanOffset(List<CategoryTrafficInfo> category_traffic) {
    	CategoryTrafficInfo ci = null;
    	for(CategoryTrafficInfo category: category_traffic)
    	{
    		// If several entries are ALL, the last one is used.
    		if(DataCategory.DATA_CATEGORY_ALL == category.getCategory())
    		{
    			ci = category;
    		}
    	}
    	if(null == ci)
    	{
    		ci = new CategoryTrafficInfo(DataCategory.DATA_CATEGORY_ALL);
    		category_traffic.add(ci);
    	}
    	
    	AppTrafficInfo at_info = ci.getTotalTraffic();
		if(null != at_info)
		{
			long n_value = at_info.getBytes(NetworkType.MOBILE);
			// The summary's mobile bytes become today's usage plus the stored value plus the plan
			// offset.
			at_info.setBytes(NetworkType.MOBILE, this.getTodayUsed() + n_value + planOffset);
			if(TaggedLogger.isDebugEnabled())
				LOG.debug("adjust traffic summary with Plan Offset to:" + (n_value + planOffset));
		}
		else
		{
			// With no summary entry, only the plan offset is recorded as mobile traffic under
			// "all".
			ci.addTraffic("all", NetworkType.MOBILE, planOffset);
			if(TaggedLogger.isDebugEnabled()) 
				LOG.debug("reset traffic summary to:" + planOffset);
		}
    }
    
    private void updateConditionState(DataCondition condition, boolean state)
    {
        if(TaggedLogger.isDebugEnabled()) 
        	LOG.debug("DataControlMonitor updateState condition:" + condition + " state:" + state);
        // Recorded before the controller update so later setActiveConditions calls see the new
        // state.
        conditionStates.put(condition, state);
        if(state) {
            // this will add it to any categories associated with this condition
            categoryController.addActiveCondition(condition);
        } else {
            // this will remove it from any categories associated with this condition
            categoryController.removeActiveCondition(condition);
        }
    }
    
	private static void logTrafficInfo(List<CategoryTrafficInfo> category_traffic) 
    {
		for(CategoryTrafficInfo category_info: category_traffic) 
    	{
    		String category_iden = "category:" + category_info.getCategoryName() + ";";
    		Map<String, AppTrafficInfo> ap_map = category_info.getAppTrafficMap();
    		Set<String> set = ap_map.keySet();
    		for(String app_name: set)
    		{
            	String s = category_iden + "app:" + app_name + ";";
            	AppTrafficInfo at_info = category_info.getAppTrafficMap().get(app_name);
            	for(NetworkType network: NetworkType.values()) 
            	{
                	if(TaggedLogger.isDebugEnabled())
                		LOG.debug(s + network + ":" + at_info.getBytes(network));
                }
            }
    	}
    }
    
	/**
	 * Broadcasts the current pause status.
	 * @param paused
	 */
	static void broadcastPauseStatus(boolean paused) 
    {
    	Intent intent = new Intent("com.pelvitec.asimov.ocengine.datacontrol.notify");
        intent.putExtra("pause_restriction", paused);
        AppContext.appContext.sendBroadcast(intent);
    	
        if(TaggedLogger.isInfoEnabled())
        	LOG.info("broadcast pause event with pause status: " + paused);
    }

	/**
     * This is the static initial for the class as it is a singleton.
     * @return the instance of DataControlMonitor
     */
    public static DataControlMonitor getInstance() {
        if (instance == null) {
        	instance = new DataControlMonitor();
        	// Byte limits are evaluated once the singleton exists, because checkByteConditions
        	// calls back into instance methods.
        	instance.checkByteConditions();
            
        	//Set the initial condition of roaming
    		DataCondition condition = DataCondition.ROAMING;
    		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    		// No active network or Wi-Fi always counts as not roaming; otherwise the network's own
    		// roaming flag is used.
    		boolean state = (activeNetInfo == null || activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) ? false : activeNetInfo.isRoaming();
    		
    		instance.updateConditionState(condition, state);
        }
        
        return instance;
    }

    /**
     * This method is to refresh the traffic stats of today and of the billing period window, and the
     * time at which they must be refreshed again.
     */
    private void refreshPlanWindow() {
    	long now = System.currentTimeMillis();

    	long start = TimeUtils.getDayStart(now, false);
    	// 86400000 ms is 24 hours, so the range covers today from its start.
    	long nextStart = DateUtils.DAY_IN_MILLIS + start;
    	
    	// Step 1: get traffic stats info in a new day.
    	todayUsed = TrafficReportStore.getInstance().queryMobileBytes(start, nextStart);
    	// The unpersisted detailed bytes are dropped; todayUsed is re-read from the store for the
    	// new day.
    	todayUsedDetailed = 0;

    	// Step 2: get traffic stats info count from the beginning of the billing period to the Yesterday midnight
    	long yesterday = TimeUtils.getPlanStart(now, DataControl.getInstance().getBillingDate(), false);
    	if(start > yesterday){
    		pastDaysUsed = TrafficReportStore.getInstance().queryMobileBytes(yesterday, start);
    	} else {
    		pastDaysUsed = 0;
    	}
    	
    	// Step 3: refresh again once the next day starts
    	planEndTime = nextStart;
    	
    	// Step Four: get the plan Offset
    	long cpst = DataControl.getInstance().getPlanUsedOffsetStartTime();
    	int billing_date = DataControl.getInstance().getBillingDate();
    	// This mean offset was set during current plan window
    	if(0 != cpst && cpst == TimeUtils.getPlanStart(System.currentTimeMillis(), billing_date, false)) {
    		planOffset = DataControl.getInstance().getPlanUsedOffset();
    	}
    	else {
    		// No offset was set during current plan
    		planOffset = 0;
    	}
    }
    
    /**
     * Check whether the daily limit/low limit/high limit had been exceeded
     */
    private void checkByteConditions() {
        final long planBytes = DataControl.getInstance().getMonthlyLimit();
        final int highThreshold = DataControl.getInstance().getHighThreshold();
        final int lowThreshold = DataControl.getInstance().getLowThreshold();

        // With no monthly limit the byte conditions and warnings keep their previous state.
        if(planBytes <= 0) {
            if(TaggedLogger.isDebugEnabled())
                LOG.debug("exit byte condition checking as no monthly limitation set");
            return;
        }
        
        // Example: 600 MB past days, 50 MB today, 5 MB detailed and a 100 MB offset give 755 MB
        // used.
        long planUsed = pastDaysUsed + (todayUsed + todayUsedDetailed) + planOffset;

        if(TaggedLogger.isDebugEnabled())
        	LOG.debug("checkByteConditions max_month:" 
			+ planBytes + " mPastDaysUsed:" + pastDaysUsed 
			+ " mTodayUsedTraffic:" + todayUsed 
			+ " mTodayUsedDetailed:" + todayUsedDetailed 
			+ " planOffset:" + planOffset
			+ " final planUsed:" + planUsed);

        // high and low limits are percentages of the monthly limit,
        // the daily limit is the remaining plan divided by the days left

        boolean highTriggered = planUsed >= planBytes * highThreshold / 100;


        // Each condition is updated whether or not it triggered, so a falling total also clears
        // its block.
        updateConditionState(DataCondition.PLAN_HIGH, highTriggered);
        if(highTriggered) {
            warningController.showBytesWarning(DataCondition.PLAN_HIGH);
        }

        boolean lowTriggered = planUsed >= planBytes * lowThreshold / 100;
        updateConditionState(DataCondition.PLAN_LOW, lowTriggered);
        if(lowTriggered) {
            warningController.showBytesWarning(DataCondition.PLAN_LOW);
        }

        // Compares only today's usage, including detailed bytes, against the share of the
        // remaining plan per day.
        boolean dailyLimitTriggered = todayUsed + (todayUsedDetailed) >= getDailyLimit();
        updateConditionState(DataCondition.DAILY_LIMIT, dailyLimitTriggered);
        if(dailyLimitTriggered) {
            warningController.showBytesWarning(DataCondition.DAILY_LIMIT);
        }
        
        OCNotificationManager.getInstance().updateByteLimit(highTriggered, lowTriggered, dailyLimitTriggered, planUsed, todayUsed + todayUsedDetailed);
        
    }

    /**
     * returns the condition mask for the given category
     * @param category
     * @return the mask
     */
    public final int getCategoryConditionMask(DataCategory category) {
        return categoryController.getConditionMask(category);
    }

	/**
	 * return the traffic stats for all application in all category for a given period type
	 * 
	 * @param p_type - a period type to specify the time to be querried.
	 *            <li>0 : today from Midnight</li>
	 *            <li>1 : the current week</li>
	 *            <li>2 : the current month</li>
	 *            <li>3 : the billing period the user current on</li>
	 * @return a list of CategoryTrafficInfo
	 * <li>p_type 3 will include Total Traffic adjusted with the plan offset</li>
	 */
    public final List<CategoryTrafficInfo> queryCategoryTraffic(int p_type) {
    	long now = System.currentTimeMillis();
    	List<CategoryTrafficInfo> category_traffic = null;
 
		switch(p_type){
     	case 0:
     		// from Midnight, one day
         	category_traffic = TrafficReportStore.getInstance().queryCategoryTotalBytes(TimeUtils.getDayStart(now, false), TimeUtils.getDayStart(now, false) + DateUtils.DAY_IN_MILLIS, false);
         	// Adjusting for today traffic stats
        	for(CategoryTrafficInfo category: category_traffic) 
        	{
        		if(DataCategory.DATA_CATEGORY_ALL == category.getCategory())
        		{
        			AppTrafficInfo at_info = category.getTotalTraffic();
        			if(null != at_info)
        			{
        				// The ALL summary is replaced with today's usage, which includes detailed
        				// bytes not yet in the store.
        				at_info.setBytes(NetworkType.MOBILE, this.getTodayUsed());
        				if(TaggedLogger.isDebugEnabled())
        					LOG.debug("adjust traffic summary with Today Used to:" + this.getTodayUsed());
        			}
        		}
        	}
         	break;
      
     	case 1:
     		// one week from the start of the week
     		category_traffic = TrafficReportStore.getInstance().queryCategoryTotalBytes(TimeUtils.getWeekStart(now), TimeUtils.getWeekStart(now) + DateUtils.WEEK_IN_MILLIS, false);
         	break;
      
     	case 2:
     		// from first day of the month to last day
     		category_traffic = TrafficReportStore.getInstance().queryCategoryTotalBytes(TimeUtils.getMonthStart(now), TimeUtils.getMonthEnd(now), false);
         	break;
         	
     	case 3:
     		{
     		// the billing period the user current on
             int bc_start = DataControl.getInstance().getBillingDate();
             category_traffic = TrafficReportStore.getInstance().queryCategoryTotalBytes(TimeUtils.getPlanStart(now, bc_start, true), TimeUtils.getPlanEnd(now, bc_start), true);
         	// Only the billing period view has the plan offset applied.
         	applyPlanOffset(category_traffic);
         	
         	break; 
     		}
     		
     	default:
            if(TaggedLogger.isErrorEnabled()) 
            	LOG.error("queryCategoryTraffic has unknown periodType");
     	}
     	
     	logTrafficInfo(category_traffic);
     	
		return category_traffic;
    }
    
    /**
     * callback when DataControl's monthly limit, low, high, or traffic information changes
     */
    @Override
    public final void onLimitChanged() {
        checkByteConditions();
    }

    /*
     * Add a traffic amount to detailed statistics, which will
     * not be persisted to the database.
     *
     * @param detailedTraffic size of traffic to be added, in bytes
     */
    public final void addDetailedTraffic(long detailedTraffic) {
        // Not persisted; it is cleared when traffic is recorded with isDetail set or when the day
        // rolls over.
        todayUsedDetailed += detailedTraffic;
        checkByteConditions();
    }

    /**
     * callback when traffic is recorded. 
     * 	<li>If isDetail == true, the bytes are added to today's usage and the detailed usage is reset.</li>
     * 	<li>The usage counters are refreshed once the current day has ended.</li>
     * @param	receivedBytes The number of received bytes.
     * @param	isDetail	Whether the bytes are added to today's usage.
     */
	public final void onTrafficRecorded(long receivedBytes, boolean isDetail) {
		if(isDetail) {
			// The recorded bytes replace the detailed estimate, so the detailed counter is reset
			// rather than added.
			todayUsed += receivedBytes;
			todayUsedDetailed = 0;
			checkByteConditions();
		}

		// Step: check if the refresh time is reached
		long dt_now = System.currentTimeMillis(); 
		// The day rollover is checked after recording, so these bytes are counted before the
		// counters are re-read for the new day.
		if(dt_now > planEndTime) {
			refreshPlanWindow();
			// Byte warnings can be shown again in the new day; the roaming warning is kept.
			warningController.resetShownWarnings();
			checkByteConditions();
		}

		/*
		 *  Step: Warning: Do check if it is an roaming within 24 hours.
		 */
		// Get current condition state from our internal setting
		Boolean state = conditionStates.get(DataCondition.ROAMING);
		// A missing entry means roaming was never reported, so it counts as not roaming.
		boolean bInRoaming = (state == null) ? false : state;
		if (bInRoaming) {
			long now = System.currentTimeMillis();
			long start = TimeUtils.getDayStart(now, false);
			long roamingBytes = TrafficReportStore.getInstance().queryTotalBytesOnRoaming(start, start + DateUtils.DAY_IN_MILLIS);
			// 1048576 bytes is one MiB; the result is truncated, e.g. 3,500,000 bytes gives 3.
			int roamingMb = (int) (roamingBytes / 1048576L);
			warningController.showRoamingWarning(true, roamingMb);
            OCNotificationManager.getInstance().updateRoamingStatus(true, roamingMb);
		}
	}

    /**
     * Set category conditions.
     * @param category The category for the blocks
     * @param mask An OR'd condition mask
     */
    public final void setCategoryConditions(DataCategory category, int mask) {
        if(TaggedLogger.isDebugEnabled())
        	LOG.debug("DataControlMonitor setCategoryConditions");
        // The mapping must be persisted and rebuilt before setActiveConditions, which reads the
        // new mapping.
        categoryController.setCategoryConditions(category, mask, true);
        categoryController.setActiveConditions(category, conditionStates);
        OCNotificationManager.getInstance().handle();
        
        // Need to cancel pause restriction if restriction is reset to "No Restriction",
        // or the remaining un-paused time will be incorrect. 
        if(!categoryController.hasBlockingCondition()) {
        	if(TaggedLogger.isDebugEnabled())
        		LOG.debug("cancelPauseRestriction since there's no restriction");
        	cancelPause();
        }
    }

    /**
     * callback for when a warning option has changed. This is used to update the enabled setting
     * of the given warning option
     * @param condition the condition to set the warning option for
     * @param enabled whether the warning option should be enabled.
     */
    @Override
    public final void onWarnOptionChanged(DataCondition condition, boolean enabled) {
        if(TaggedLogger.isDebugEnabled())
        	LOG.debug("DataControlMonitor warningChanged enable changed");

        warningController.setWarningEnabled(condition, enabled);
        OCNotificationManager.getInstance().handle();
    }

    /**
     * set whether the current user is actively roaming outside the home nework
     * @param b
     */
    public final void setRoaming(boolean b) {
        // The condition state is updated first so blocking follows the new roaming state before
        // the warning is recorded.
        updateConditionState(DataCondition.ROAMING, b);

        long now = System.currentTimeMillis();
        long start = TimeUtils.getDayStart(now, false);

        long roamingBytes = TrafficReportStore.getInstance().queryTotalBytesOnRoaming(start, start + DateUtils.DAY_IN_MILLIS);
        int roamingMb = (int)(roamingBytes / 1048576L);
        warningController.showRoamingWarning(b, roamingMb);
        OCNotificationManager.getInstance().updateRoamingStatus(b, roamingMb);
    }

    /**
     * Used in callback from DataControl if billing date if changed
     */
    @Override
    public final void onBillingDateChanged() {
        refreshPlanWindow();
        // A new billing date starts a new window, so byte warnings may be shown again.
        warningController.resetShownWarnings();
        checkByteConditions();
    }

    /*
     * Sets the plan used offset, persists it and refreshes the usage counters.
     */
    public final void setPlanOffset(long offset) {
        // Persisted first so refreshPlanWindow reads the new offset back. If the stored offset
        // start time is not the current plan start, the refresh sets planOffset back to 0.
        planOffset = offset;
        DataControl.getInstance().setPlanUsedOffset(planOffset);
        refreshPlanWindow();
        checkByteConditions();
    }
    
    /**
     * Used in callback to entity with isDataBlocked() function
     * @return
     */
    public final boolean isCategoryMaskBlocked(int bitmask) {
        return categoryController.isCategoryMaskBlocked(bitmask);
    }

    /**
     * Start to pause the data traffic restriction control.
     * @param time_block minutes to pause
     */
    public final void startPause(int time_block)
    {
    	// A second call while paused has no effect and does not extend the pause.
    	if(!paused) {
    		if(TaggedLogger.isDebugEnabled())
    			LOG.debug("pause restriction");
        	categoryController.pause();
        	
            // The task is created once and reused for every later pause.
            if(resumeTask == null) {
            	resumeTask = new ResumeRestrictionTask(this);
            }
            
            // Long multiplication keeps large values from overflowing, e.g. 30 minutes gives
            // 1,800,000 ms.
            long when = System.currentTimeMillis() + time_block * DateUtils.MINUTE_IN_MILLIS;
            resumeAlarm = new AlarmBuilder(AlarmType.DC_PAUSE_RESTRICTIONS, resumeTask)
            .setTriggerTime(when).setIntervalMillis(time_block * DateUtils.MINUTE_IN_MILLIS).build();
            Z7AlarmManagerImpl.getInstance().scheduleAlarm(resumeAlarm);

    		// Set only after the alarm is scheduled; the broadcast and notification then report
    		// the paused state.
    		paused = true;
    		broadcastPauseStatus(paused);
            OCNotificationManager.getInstance().handle();
    	}
    }
    
    /**
     * return the daily limit in bytes that is calculated from visible data on last sync
     * @return limit in bytes
     * daily_limit = (monthly_limit - total_size_used_until_yesterday - PlanOffset) / days_left_in_plan
     */
	public final long getDailyLimit()
	{
    	long max_month = DataControl.getInstance().getMonthlyLimit();
    	if(TaggedLogger.isDebugEnabled())
    		LOG.debug("getDailyLimit max_month:" + max_month);
    	if(max_month > 0) {		// monthly agreement available
    		long now = System.currentTimeMillis();
    		int left_days = TimeUtils.getDaysLeftInPlan(now, DataControl.getInstance().getBillingDate());

        	if(TaggedLogger.isDebugEnabled())
        		LOG.debug("getTodayLimit plan_bytes:" + max_month 
    			+ " mPastDaysUsed:" + pastDaysUsed + " mPlanOffset:" + planOffset 
    			+ " left_days:" + left_days);
    		// Example: a 3000 MB limit, 1000 MB used in past days, a 200 MB offset and 10 days
    		// left give 180 MB per day.
    		return (max_month - pastDaysUsed - planOffset) / left_days;
    	}
    	else {
    		// With no monthly limit this returns 0; checkByteConditions returns before it compares
    		// against this value.
    		return 0;
    	}
	}
	
	public final long getTodayUsed()
	{
		return todayUsed + todayUsedDetailed;
	}
	
    /**
     * return a list of current active conditions
     * @return list of datacontitions
     */
    public final List<DataCondition> getActiveConditions() {
        List<DataCondition> active_conditions = new ArrayList<DataCondition>();
        // Holds only conditions that went through updateConditionState, so conditions never
        // reported are left out.
        for(DataCondition dc : conditionStates.keySet()) {
            if(conditionStates.get(dc)) {
                active_conditions.add(dc);
            }
        }
        return active_conditions;
    }

    /**
     * return a list of currently blocked categories
     * @return List of DataCategories
     */
	public final List<DataCategory> getBlockedCategories()
	{
		ArrayList<DataCategory> bl = new ArrayList<DataCategory>();
		for(DataCategory category : DataCategory.values()) {
			if(categoryController.isCategoryBlocked(category))
			{
				bl.add(category);
			}
		}
		return bl;
	}
    
	/**
     * Terminate/Cancel the latest Pause period
     */
    public final void cancelPause()
    {
    	if(paused) {
    		if(TaggedLogger.isDebugEnabled())
    			LOG.debug("cancel pause restriction");
    		
    		// The alarm is cancelled only if still scheduled, since it may already have fired.
    		if(Z7AlarmManagerImpl.getInstance().isScheduled(resumeAlarm)) {
    			Z7AlarmManagerImpl.getInstance().cancelAlarm(resumeAlarm);
    		}
    		
    		// The controller is resumed before the flag is cleared so category blocks are
    		// re-applied first.
    		categoryController.resume();
    		paused = false;
    		broadcastPauseStatus(paused);
            OCNotificationManager.getInstance().handle();
    	}
    }
    
    /**
     * return the left minutes until the paused restriction is resumed.
     * @return
     */
	public final int getRemainingMinutes()
	{
    	int remaining_minutes = 0;
    	
    	if(!paused) {
    		if(TaggedLogger.isDebugEnabled()) 
    			LOG.debug("getRemainingMinutes return 0 as restriction pausing has been stopped");
    		return remaining_minutes;
    	}

    	if(null != resumeAlarm)
    	{
    		long millisLeft = resumeAlarm.getTriggerTime() - System.currentTimeMillis();
    		if( millisLeft < 0){
    			if(TaggedLogger.isErrorEnabled()) 
        			LOG.error("getRemainingMinutes return 0 as Resume task is trigger at passed time:" + new Date(resumeAlarm.getTriggerTime()));
    		}
    		else {
    			// Truncates to whole minutes, e.g. 119,999 ms left gives 1.
    			remaining_minutes = (int) (millisLeft / DateUtils.MINUTE_IN_MILLIS);
    			if(TaggedLogger.isInfoEnabled()) 
        			LOG.info("getRemainingMinutes " + remaining_minutes);
    		}
    	}
    	else {
    		if(TaggedLogger.isErrorEnabled()) 
    			LOG.error("getRemainingMinutes return 0 as resume alarm is not initiazlied");
    	}
    	
    	return remaining_minutes;
    }
    
    public final boolean isPaused()
    {
    	return paused;
    }

    /**
     * return the blocked value
     */
    public final boolean isDataBlocked() {
        // Ignores the pause state, unlike isCategoryMaskBlocked, so this reports blocking from
        // active conditions even while paused.
        boolean all_category_blocked = categoryController.isCategoryBlocked(DataCategory.DATA_CATEGORY_ALL);
        boolean background_blocked = categoryController.isCategoryBlocked(DataCategory.DATA_CATEGORY_BACKGROUND);
        if(TaggedLogger.isDebugEnabled())
        	LOG.debug("bAllCategoryBlocked:" + all_category_blocked + ",bBackGroundCategoryBlocked:" + background_blocked);

        return all_category_blocked || background_blocked;
    }
}
