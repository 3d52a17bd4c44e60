/*
 * Turns per-package activity counts and event counters into minutes of connected time used and
 * saved. generateAppSavedDetail and generateAppSaved follow the same steps. They sum all counts in
 * appTimeMap, give each package a share of totalTimeConnected in proportion to its count, and look
 * up that package's four counters. They then pass these to calculateSavedMs and round both values
 * to minutes. A final "AllApps" entry holds the summed minutes. calculateSavedMs adds one term for
 * each AppSavingRule that matches the package and then scales the sum by the ratio of connected
 * time to idle time.
 */
package com.pelvitec.db;

import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.asimov.ocengine.common.AppTimeSaved;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppTimeSavedCalculator{


	private final static TaggedLogger LOG = TaggedLogger.getInstance(AppTimeSavedCalculator.class);

	/**
	 * Read once, when the class is initialised. The PSC, Clumping and SYN_KA terms use it as the
	 * cost of one event in milliseconds.
	 */
	private static int unitCost = TransportSettings.getDormancyTimeoutMs();

    /**
     * Sums the savings of every rule matching the app and scales the result.
     *
     * @return calculated saved time in ms
     */
	private static double calculateSavedMs(String appName, long appTimeConnected, long totalTimeConnected, long totalIdleTime, int numberPSC, int numberRAS, int numberSynKAFromApp, int numberSynKAToServer) {
		double savedMs = 0;
		// All rules are scanned, so a package listed under several constants adds up several
		// terms. A package with no rule keeps 0 before scaling.
		for (AppSavingRule rule : AppSavingRule.values()) {
            if (rule.getPackageName().equals(appName)) {
                switch (rule.savingType) {
                    case GCMOffload:
                        // Scales the package's own share of connected time. Example: 900,000 ms ×
                        // 1.85 gives 1,665,000 ms.
                        savedMs += appTimeConnected * rule.alpha;
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(appName + " GCMOffload appTimeConnected:" + appTimeConnected
                                    + " alpha:" + rule.alpha + " saved:" + (int) savedMs/1000);
                        }

                        break;
                    case GCMOffload_EXT:
                        // Uses the total idle time rather than the package's share, so every
                        // matching package gets alpha times the same total. Example: 1,200,000 ms
                        // × 0.04 gives 48,000 ms.
                        savedMs += totalIdleTime * rule.alpha;
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(appName + " GCMOffload idleTime:" + totalIdleTime
                                    + " alpha:" + rule.alpha + " saved:" + (int) savedMs/1000);
                        }

                        break;
                    case PSC:
                        // Each PSC event counts as 70% of unitCost.
                        savedMs += unitCost * numberPSC * 0.7;
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(appName + " PSC numberPSC:" + numberPSC
                                    + " saved:" + (int) savedMs/1000);
                        }
                        break;
                    case Clumping:
                        // Each RAS event counts as one full unitCost.
                        savedMs += unitCost * numberRAS;
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(appName + " Clumping numberRAS:" + numberRAS
                                    + " saved:" + (int) savedMs/1000);
                        }
                        break;
                    case SYN_KA:
                        // Can be negative when k2 × numberSynKAToServer exceeds k1 ×
                        // numberSynKAFromApp, which lowers the package's total. Example with k1
                        // 0.8 and k2 1.0: 10 from-app events and 5 to-server events give (8 − 5) ×
                        // unitCost.
                        savedMs += (rule.k1*numberSynKAFromApp - rule.k2*numberSynKAToServer) * unitCost;
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(appName + " SYN_KA numberSynKAFromApp:" + numberSynKAFromApp
                                    + " numberSynKAToServer:" + numberSynKAToServer
                                    + " k1:" + rule.k1
                                    + " k2:" + rule.k2
                                    + " saved:" + (int) savedMs/1000);
                        }
                        break;
                    // All five SavingType values have their own case, so this branch adds nothing.
                    default:
                        break;
                }
            }
        }

		// totalTimeConnected / totalIdleTime is long division, so the ratio is truncated. A zero
		// totalIdleTime gives no saved time, as the ratio would be unbounded. Example: 3,600,000 /
		// 1,200,000 gives 164 × 3 + 6.5 = 498.5, and 164 × 1,110,000 / 498.5 ≈ 365,176 ms.
		if (totalIdleTime == 0) {
			return 0;
		}
		return 164 * savedMs / (164 * totalTimeConnected / totalIdleTime + 6.5);
    }


    /**
     * Gives a detail with zero used and zero saved minutes. A null package name becomes "AllApps".
     */
    public static AppTimeSavedDetail createDetail(String packageName,
            long from, long to) {
        return new AppTimeSavedDetail(
                packageName == null ? "AllApps" : packageName,
                0, 0, from, to);
    }


    /**
     * Returns a one-element list holding only a zeroed "AllApps" detail and logs it. This matches
     * the last entry that generateAppSavedDetail appends.
     */
    public static List<AppTimeSavedDetail> buildAllAppsDetails(
            long from, long to) {
        List<AppTimeSavedDetail> result = new ArrayList<AppTimeSavedDetail>();
        AppTimeSavedDetail detailAllApps = new AppTimeSavedDetail(
                "AllApps", 0, 0, from, to);
        result.add(detailAllApps);

        logDetails(result);

        return result;
    }

    /**
     * @param from
     *            start timestamp
     * @param to
     *            end timestamp
     */
    public static List<AppTimeSavedDetail> generateAppSavedDetail(long from,
            long to, long totalTimeConnected, long totalIdleTime,
            List<PackageCount> appTimeMap,
            Map<String, Integer> numberPSC, Map<String, Integer> numberRAS, Map<String, Integer> numberSynKAFromApp, Map<String, Integer> numberSynKAToServer) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Enter generateAppSavedDetail from: " + new Date(from)
                    + " to: " + new Date(to));
        }
        List<AppTimeSavedDetail> result = new ArrayList<AppTimeSavedDetail>();
        // calculate total count by package
        long totalCountByPackage = 0;
        // If appTimeMap is empty or its counts sum to zero, every package gets zero connected
        // time. PSC, Clumping, SYN_KA and GCMOffload_EXT terms can still produce savings, because
        // they do not use that share.
        for (PackageCount count: appTimeMap) {
        	totalCountByPackage += count.count;
        }

        for (PackageCount count: appTimeMap) {
            String packageName = count.name;
            int numberPerApp = 0;
            int rasPerApp = 0;
            int synKAFromAppPerApp = 0;
            int synKAToServerPerApp = 0;

            // A package missing from a counter map keeps a count of zero.
            if (numberPSC.containsKey(packageName)) {
                numberPerApp = numberPSC.get(packageName);
            }
            if (numberRAS.containsKey(packageName)) {
                rasPerApp = numberRAS.get(packageName);
            }
            if (numberSynKAFromApp.containsKey(packageName)) {
                synKAFromAppPerApp = numberSynKAFromApp.get(packageName);
            }
            if (numberSynKAToServer.containsKey(packageName)) {
                synKAToServerPerApp = numberSynKAToServer.get(packageName);
            }

            long appTimeConnected = 0;
            if (totalCountByPackage != 0) {
            	// The product is computed in double, since byte counts past 2 GB times a month of
            	// milliseconds pass a long. For example, 3,600,000 ms × 3 / 12 = 900,000 ms.
            	appTimeConnected = (long) ((double) totalTimeConnected * count.count
                    / totalCountByPackage);
            }
            // The cast to long drops any fraction of a millisecond before the value is converted
            // to minutes.
            long saved = (long) calculateSavedMs(packageName,
                    appTimeConnected, totalTimeConnected, totalIdleTime,
                    numberPerApp, rasPerApp, synKAFromAppPerApp, synKAToServerPerApp);
            // convert to minute
            AppTimeSavedDetail detail = new AppTimeSavedDetail(packageName,
                    (int) Math.round(appTimeConnected / (60.0 * 1000)),
                    (int) Math.round(saved / (60.0 * 1000)), from, to);
            result.add(detail);
        }
        // calculate total used / saved time
        int used = 0;
        int saved = 0;
        for (AppTimeSavedDetail app : result) {
            used += app.usedMinutes;
            saved += app.savedMinutes;
        }
        AppTimeSavedDetail detailAllApps = new AppTimeSavedDetail(
                "AllApps", used, saved, from, to);
        // Appended after the totals loop, so "AllApps" is always the last element and is not
        // counted in its own sum.
        result.add(detailAllApps);
        logDetails(result);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Leave generateAppSavedDetail.");
        }
        return result;
    }

	/**
	 * Repeats generateAppSavedDetail step by step but builds AppTimeSaved entries with no time
	 * range. A change to the calculation in one method needs the same change in the other to keep
	 * their results equal.
	 */
	public static List<AppTimeSaved> generateAppSaved(long totalTimeConnected, long totalIdleTime, List<PackageCount> appTimeMap, Map<String, Integer> numberPSC, Map<String, Integer> numberRAS, Map<String, Integer> numberSynKAFromApp, Map<String, Integer> numberSynKAToServer) {

		List<AppTimeSaved> result = new ArrayList<AppTimeSaved>();
        // calculate total count by package
        long totalCountByPackage = 0;
        for (PackageCount count: appTimeMap) {
        	totalCountByPackage += count.count;
        }

        for (PackageCount count: appTimeMap) {
            String packageName = count.name;
            int numberPerApp = 0;
            int rasPerApp = 0;
            int synKAFromAppPerApp = 0;
            int synKAToServerPerApp = 0;

            if (numberPSC.containsKey(packageName)) {
                numberPerApp = numberPSC.get(packageName);
            }
            if (numberRAS.containsKey(packageName)) {
                rasPerApp = numberRAS.get(packageName);
            }
            if (numberSynKAFromApp.containsKey(packageName)) {
                synKAFromAppPerApp = numberSynKAFromApp.get(packageName);
            }
            if (numberSynKAToServer.containsKey(packageName)) {
                synKAToServerPerApp = numberSynKAToServer.get(packageName);
            }

            long appTimeConnected = 0;
            if (totalCountByPackage != 0) {
            	appTimeConnected = (long) ((double) totalTimeConnected * count.count / totalCountByPackage);
            }
            long savedms = (long) calculateSavedMs(packageName, appTimeConnected, totalTimeConnected, totalIdleTime, numberPerApp, rasPerApp, synKAFromAppPerApp, synKAToServerPerApp);
            //convert to minute
            AppTimeSaved detail = new AppTimeSaved(packageName, (int) Math.round(appTimeConnected / (60.0 * 1000)), (int) Math.round(savedms / (60.0 * 1000)));
            result.add(detail);
        }
        //calculate total used / saved time
        int used = 0;
        int saved = 0;
        for (AppTimeSaved app : result) {
            used += app.usedMinutes;
            saved += app.savedMinutes;
        }
        AppTimeSaved detailAllApps = new AppTimeSaved("AllApps", used, saved);
        result.add(detailAllApps);
        logSaved(result);

        return result;

	}

	/**
	 * Nothing is formatted unless debug logging is on. The start and end times are printed as raw
	 * numbers.
	 */
	public static void logDetail(AppTimeSavedDetail detail) {
		if (LOG.isDebugEnabled()) {

			LOG.debug(detail.packageName + " used: " + detail.usedMinutes + "min" + " saved:"
					+ detail.savedMinutes + "min" + " from:" + detail.startTime + " to:" + detail.endTime);
		}
	}

	private static void logSaved(List<AppTimeSaved> savedList) {
		if (LOG.isDebugEnabled()) {
			for (AppTimeSaved detail : savedList) {
				LOG.debug(detail.packageName + " used: " + detail.usedMinutes + "min" + " saved:" + detail.savedMinutes + "min");
			}
		}
	}

	/**
	 * Has no debug check of its own, because logDetail checks the level for each entry.
	 */
	private static void logDetails(List<AppTimeSavedDetail> detailList) {
		for (AppTimeSavedDetail detail : detailList) {
			logDetail(detail);
		}
	}
}
