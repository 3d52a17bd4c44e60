package com.pelvitec.db;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Calendar boundaries for reports and data plans. The flag of the day and hour boundaries picks
 * UTC (true) or the device's time zone (false).
 */
public final class TimeUtils {
	private TimeUtils() {
	}

	private static Calendar calendar(long time, boolean utc) {
		Calendar c = utc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	public static long getHourStart(long time, boolean utc) {
		Calendar c = calendar(time, utc);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long getDayStart(long time, boolean utc) {
		Calendar c = calendar(getHourStart(time, utc), utc);
		c.set(Calendar.HOUR_OF_DAY, 0);
		return c.getTimeInMillis();
	}

	public static long getWeekStart(long time) {
		Calendar c = calendar(getDayStart(time, false), false);
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		if (c.getTimeInMillis() > time) {
			c.add(Calendar.WEEK_OF_YEAR, -1);
		}
		return c.getTimeInMillis();
	}

	public static long getMonthStart(long time) {
		Calendar c = calendar(getDayStart(time, false), false);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	public static long getMonthEnd(long time) {
		Calendar c = calendar(getMonthStart(time), false);
		c.add(Calendar.MONTH, 1);
		return c.getTimeInMillis();
	}

	/** The billing day in a month, moved back to the month's last day when the month is shorter. */
	private static long billingDayOf(Calendar month, int billingDay) {
		Calendar c = (Calendar) month.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(billingDay, 1), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return c.getTimeInMillis();
	}

	/** The start of the billing cycle that holds the time. */
	public static long getPlanStart(long time, int billingDay, boolean utc) {
		Calendar c = calendar(getDayStart(time, utc), utc);
		long start = billingDayOf(c, billingDay);
		if (start > time) {
			c.add(Calendar.MONTH, -1);
			start = billingDayOf(c, billingDay);
		}
		return start;
	}

	/** The start of the next billing cycle. */
	public static long getPlanEnd(long time, int billingDay) {
		Calendar c = calendar(getPlanStart(time, billingDay, false), false);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, 1);
		return billingDayOf(c, billingDay);
	}

	/** The days left in the billing cycle, today included. */
	public static int getDaysLeftInPlan(long time, int billingDay) {
		long end = getPlanEnd(time, billingDay);
		long today = getDayStart(time, false);
		return (int) Math.round((end - today) / 86400000.0);
	}
}
