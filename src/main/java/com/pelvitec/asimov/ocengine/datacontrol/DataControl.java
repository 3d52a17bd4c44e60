/*
 * A process-wide singleton holding data-plan settings: monthly limit, billing date, high and low
 * thresholds, and a plan-used offset with its start time. It is created eagerly and loads these
 * from the app's private SharedPreferences. Setters update the field and commit it synchronously.
 * The limit and threshold setters then call onLimitChanged on the single DataControlListener, and
 * setBillingDate calls onBillingDateChanged. Warn options and category blocks are never cached
 * here; static methods read and write them straight from preferences.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.TimeUtils;

public class DataControl {
  private final static TaggedLogger logger = TaggedLogger.getInstance(DataControl.class);
	/**
	 * Built when the class loads, so AppContext.appContext must already be set the first time
	 * DataControl is used, or the constructor fails.
	 */
	private static DataControl instance = new DataControl();
	private DataControlListener listener = null;
	/**
	 * -1 is also the fallback read when no limit is stored.
	 */
	private long monthlyLimit = -1;
	private int billingDate = 1;
	private int highThreshold = 80;
	private int lowThreshold = 50;
	private long planUsedOffset = 0;
	private long planUsedOffsetStartTime = 0;
	
	private DataControl() {
	  // Uses the preferences file named after the app's package, the same file every setter and
	  // static accessor here writes to.
	  SharedPreferences sp = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
	  if (TaggedLogger.isInfoEnabled()) {
	    logger.info("loadSetting");
	  }
	  try {
	      monthlyLimit = sp.getLong("KEY_DC_MONTHLY_LIMIT", -1);
	      billingDate = sp.getInt("KEY_DC_BILLING_DATE", 1);
	      highThreshold = sp.getInt("KEY_DC_HIGH_THRESHOLD", 80);
	      lowThreshold = sp.getInt("KEY_DC_LOW_THRESHOLD", 50);
	      planUsedOffset = sp.getLong("KEY_DC_PLAN_USED_OFFSET", 0);
	      planUsedOffsetStartTime = sp.getLong("KEY_DC_PLAN_USED_OFFSET_START_TIME", 0);
	  } catch(ClassCastException cce) {
	    if (TaggedLogger.isErrorEnabled()) {
	      logger.error(cce.getMessage());
	    }
	    // Stored values have an unexpected type; drop them
	    sp.edit().
	      remove("KEY_DC_MONTHLY_LIMIT").
	      remove("KEY_DC_BILLING_DATE").
	      remove("KEY_DC_HIGH_THRESHOLD").
	      remove("KEY_DC_LOW_THRESHOLD").
	      remove("KEY_DC_PLAN_USED_OFFSET_START_TIME").
	      remove("KEY_DC_PLAN_USED_OFFSET").commit();
	  }
	  logSettings();
	}
	
	public static DataControl getInstance(){
		return instance;
	}
	
	public final void setMonthlyLimit(long monthlyLimit) {
		this.monthlyLimit = monthlyLimit;
		// The notification manager runs after the field changes but before the new value is
		// committed to preferences.
		OCNotificationManager.getInstance().onMonthlyLimitChanged();
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).
			edit().putLong("KEY_DC_MONTHLY_LIMIT", monthlyLimit).commit();
		notifyListener();
	}
	
	public final void setBillingDate(int billingDate) {
		this.billingDate = billingDate;
		
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).edit().putInt("KEY_DC_BILLING_DATE", billingDate).commit();
		// Clears the plan-used offset and its start time, both in memory and in storage.
		this.planUsedOffset = 0;
		this.planUsedOffsetStartTime = 0;
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).
			edit().putLong("KEY_DC_PLAN_USED_OFFSET", 0).putLong("KEY_DC_PLAN_USED_OFFSET_START_TIME", 0).commit();
		
		// Billing-date changes report only through onBillingDateChanged, so onLimitChanged is not
		// called and settings are not logged here.
		if (listener != null) {
			listener.onBillingDateChanged();
		}
	}
	
	public final void setHighThreshold(int highThreshold) {
		this.highThreshold = highThreshold;
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).edit().putInt("KEY_DC_HIGH_THRESHOLD", highThreshold).commit();
		notifyListener();
	}
	
	public final void setLowThreshold(int lowThreshold) {
		this.lowThreshold = lowThreshold;
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).edit().putInt("KEY_DC_LOW_THRESHOLD", lowThreshold).commit();
		notifyListener();
	}
	
	public final void setPlanUsedOffset(long planOffsetUsed) {
		this.planUsedOffset = planOffsetUsed;
		// Records the start of the current plan period, computed by TimeUtils.getPlanStart from
		// the current time and billingDate, next to the offset; no listener is notified.
		this.planUsedOffsetStartTime = TimeUtils.getPlanStart(System.currentTimeMillis(), billingDate, false);
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).
			edit().putLong("KEY_DC_PLAN_USED_OFFSET", planOffsetUsed).putLong("KEY_DC_PLAN_USED_OFFSET_START_TIME", planUsedOffsetStartTime).commit();
	}
	
	public final long getPlanUsedOffset() {
		return planUsedOffset;
	}
	
	public final long getPlanUsedOffsetStartTime() {
		return this.planUsedOffsetStartTime;
	}
	
	/**
	 * Logs all settings and then calls onLimitChanged; used by the monthly-limit and threshold
	 * setters.
	 */
	private void notifyListener() {
		logSettings();
		if (listener != null) {
			listener.onLimitChanged();
		}
	}
	
	private void logSettings() {
	    if (TaggedLogger.isDebugEnabled()) {
		logger.debug("monthly_limitation:" + monthlyLimit);
		logger.debug("billing_date:" + billingDate);
		logger.debug("high_threshold:" + highThreshold);
		logger.debug("low_threshold:" + lowThreshold);
		logger.debug("plan_used_offset:" + planUsedOffset);
		logger.debug("plan_used_offset_start_time:" + planUsedOffsetStartTime);
	    }
	}
	
	public final long getMonthlyLimit() {
		return monthlyLimit;
	}
	
	public final int getBillingDate() {
		return billingDate;
	}
	
	public final int getHighThreshold() {
		return highThreshold;
	}
	
	public final int getLowThreshold() {
		return lowThreshold;
	}
	
	/**
	 * Stored under a key built from the enum name, e.g. "PREKEY_DC_WARN_OPTION_ROAMING", and
	 * passed to the listener after logging.
	 */
	public final void setWarnOption(DataCondition condition, boolean open) {
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).
			edit().putBoolean("PREKEY_DC_WARN_OPTION_"+condition, open).commit();
		logSettings();
		if (listener != null) {
			listener.onWarnOptionChanged(condition,open);
		}
	}
	
	/**
	 * A condition with no stored value reads as true, so it counts as enabled until it is switched
	 * off.
	 */
	public static boolean isWarnOptionEnabled(DataCondition condition) {
		return AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).
				getBoolean("PREKEY_DC_WARN_OPTION_"+condition, true);
	}
	
	/**
	 * Stored per category under a key built from the enum name, such as
	 * "PREKEY_DC_CATEGORY_BLOCK_DATA_CATEGORY_ADS"; getCategoryBlock reads 0 when nothing was
	 * stored.
	 */
	public static void setCategoryBlock(DataCategory category, int bitFlag) {
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).
			edit().putInt("PREKEY_DC_CATEGORY_BLOCK_"+category, bitFlag).commit();
	}
	
	public static int getCategoryBlock(DataCategory category) {
		return AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE).
				getInt("PREKEY_DC_CATEGORY_BLOCK_"+category, 0);
	}
	
	/**
	 * Only one listener is kept, so a new one replaces the old, and null stops all notifications.
	 */
	public final void setListener(DataControlListener listener) {
		this.listener = listener;
	}
}
