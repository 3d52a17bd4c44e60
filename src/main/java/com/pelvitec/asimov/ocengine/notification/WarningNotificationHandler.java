/*
 * Keeps data-usage state pushed by the manager: plan thresholds reached, daily limit, roaming and
 * byte counts. It shows one warning notification, opening HomeScreen on tab 2, when a reached
 * condition has its warn option on or restriction is paused. buildWarning fills caller-owned
 * buffers with a title, a description and a limits line from describeLimits. While a warning is
 * shown during a pause, handle() asks NotificationHandler for minute checks so the
 * remaining-minutes text stays current.
 */
package com.pelvitec.asimov.ocengine.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.datacontrol.DataControl;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.ocengine.util.NotificationHelper;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.activity.HomeScreen;

import java.util.List;

/*****
 * Handle data warning notification
 */
final class WarningNotificationHandler {
    final OCNotificationManager manager;
    /**
     * Reached flags are set only through updateByteLimit, and roaming only through
     * updateRoamingStatus.
     */
    private boolean reachHigh;
    private boolean reachLow;
    private boolean reachDaily;
    private boolean roaming;
    /**
     * Raw byte counts from the last updateByteLimit, turned into a percentage and whole MiB only
     * when text is built.
     */
    private long usedBytes;
    private long todayUsedBytes;
    /**
     * Already in MB as supplied, so it is printed without conversion.
     */
    private int roamingTodayUsedMB;

    /**
     * Constructor.
     */
    WarningNotificationHandler(OCNotificationManager manager) {
        this.manager = manager;
        reachHigh = false;
        reachLow = false;
        reachDaily = false;
        roaming = false;
        usedBytes = 0;
        todayUsedBytes = 0;
        roamingTodayUsedMB = 0;
    }

    /*****
     * * Build title and description text. *
     */
    private boolean buildWarning(StringBuffer title, StringBuffer desc, StringBuffer desc2) {
        // Without a monthly limit, no text is built and nothing is shown. handle() then returns
        // false.
        long limitBytes = DataControl.getInstance().getMonthlyLimit();
        if (limitBytes <= 0) {
            OCNotificationManager.LOG.warn("exit as no monthly limitation set");
            return false;
        }

        DataControlMonitor dcm = DataControlMonitor.getInstance();
        int remainMinutes = dcm.getRemainingMinutes();
        // A running pause (more than zero minutes left) makes each reached condition count even
        // when its warn option is off.
        boolean paused = remainMinutes > 0 ? true : false;
        boolean r_h = reachHigh && (DataControl.getInstance().isWarnOptionEnabled(DataCondition.PLAN_HIGH) || paused);
        boolean r_l = reachLow && (DataControl.getInstance().isWarnOptionEnabled(DataCondition.PLAN_LOW) || paused);
        boolean r_d = reachDaily && (DataControl.getInstance().isWarnOptionEnabled(DataCondition.DAILY_LIMIT) || paused);
        boolean r_r = roaming && (DataControl.getInstance().isWarnOptionEnabled(DataCondition.ROAMING) || paused);
        // High and low plan share one slot, so reaching both counts once. With high and low
        // reached, trueCnt is 1 and the single-warning text uses the high threshold because r_h is
        // tested first.
        boolean arr[] = new boolean[] {
                r_h || r_l, r_d, r_r
        };
        int trueCnt = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i]) {
                trueCnt++;
            }
        }

        if (trueCnt > 0) {
            int plan_high = DataControl.getInstance().getHighThreshold();
            int plan_low = DataControl.getInstance().getLowThreshold();
            // Integer percentage of the monthly limit, truncated. For example, 786432000 used of a
            // 1048576000 limit gives 75.
            int used_per = (int) (usedBytes * 100 / limitBytes);
            // Bytes to whole MiB, truncated. For example, 157286400 bytes gives 150.
            int todayUsed_MB = (int) (todayUsedBytes / (1024 * 1024));
            OCNotificationManager.LOG.debug("plan_high:" + plan_high + ",plan_low:" + plan_low + ",used_per:" + used_per
                    + ",todayUsed_MB:" + todayUsed_MB);

            // One active slot gives a specific message, checked in the order high, low, daily,
            // roaming.
            if (trueCnt == 1) {
                if (r_h) {
                    title.append("Warning: Over ").append(plan_high).append("% of data plan");
                    desc.append("You have used ").append(used_per).append("% of your data limit");
                    OCNotificationManager.isAllAcctDataCtlBlocked(DataCondition.PLAN_HIGH);

                } else if (r_l) {
                    title.append("Warning: Over ").append(plan_low).append("% of data plan");
                    desc.append("You have used ").append(used_per).append("% of your data limit");
                    OCNotificationManager.isAllAcctDataCtlBlocked(DataCondition.PLAN_LOW);
                } else if (r_d) {
                    title.append("Warning: Daily limit");
                    desc.append(todayUsed_MB).append("MB used today: over daily limit");
                    OCNotificationManager.isAllAcctDataCtlBlocked(DataCondition.DAILY_LIMIT);
                } else if (r_r) {
                    title.append("Warning: Roaming ");
                    desc.append(roamingTodayUsedMB).append("MB roaming data used today");
                    OCNotificationManager.isAllAcctDataCtlBlocked(DataCondition.ROAMING);
                }
            } else {
                // Several slots are active, so a fixed title is used and the description lists the
                // conditions.
                title.append("Multiple data use warnings");
                boolean is_block = false;

                if (r_h) {
                    if (OCNotificationManager.isAllAcctDataCtlBlocked(DataCondition.PLAN_HIGH)) {
                        is_block = true;
                    }
                }
                if (!is_block && r_l) {
                    if (OCNotificationManager.isAllAcctDataCtlBlocked(DataCondition.PLAN_LOW)) {
                        is_block = true;
                    }
                }
                if (!is_block && r_d) {
                    if (OCNotificationManager.isAllAcctDataCtlBlocked(DataCondition.DAILY_LIMIT)) {
                        is_block = true;
                    }
                }
                if (!is_block && r_r) {
                    OCNotificationManager.isAllAcctDataCtlBlocked(DataCondition.ROAMING);
                }

                // The list uses the raw reached flags, not the option-gated ones, so it can name a
                // condition whose warn option is off. For example, roaming plus high at 80 plus
                // 150 MB today gives "Roaming|80% of data limit |150MB used today".
                StringBuffer content = new StringBuffer();
                if (roaming) {
                    content.append("Roaming");
                }
                if (reachHigh || reachLow) {
                    if (content.length() > 0) {
                        content.append("|");
                    }
                    int tmpNum = 0;
                    // Only one plan threshold is listed, and high wins over low.
                    if (reachHigh) {
                        tmpNum = DataControl.getInstance().getHighThreshold();
                    } else if (reachLow) {
                        tmpNum = DataControl.getInstance().getLowThreshold();
                    }
                    content.append(tmpNum).append("% of data limit ");
                }
                if (reachDaily) {
                    if (content.length() > 0) {
                        content.append("|");
                    }
                    content.append((int) (todayUsedBytes / (1024 * 1024))).append("MB used today");
                }
                desc.append(content.toString());
            }
            // Both branches get the same limits line.
            desc2.append(describeLimits());
        }
        // True whenever a monthly limit is set. If no slot counted, the buffers stay empty.
        return true;
    }

    /*****
     * Show names of data types that currently have their data restricted.
     */
    private static String describeLimits() {
        // Stays empty when nothing is paused or blocked, which leaves the third notification line
        // blank.
        String desc = "";
        if (DataControlMonitor.getInstance().isPaused()) {
            int remainingMinutes = DataControlMonitor.getInstance().getRemainingMinutes();
            OCNotificationManager.LOG.debug("Restriction pause, remaining minutes:" + remainingMinutes);
            // A running pause replaces the category list. For example, 12 minutes gives "Limiting
            // paused for 12 mins".
            if (remainingMinutes > 0) {
                desc = String.format("Limiting paused for %d mins", remainingMinutes);
                return desc;
            }
        }

        List<DataCategory> categories = DataControlMonitor.getInstance().getBlockedCategories();
        if (categories == null || categories.isEmpty()) {
            return desc;
        }

        int size = categories.size();
        int counter = 0;
        String delim = "";
        // The first item gets no delimiter, the last gets " and ", and the others get ", ", giving
        // text like "a, b and c".
        for (DataCategory dc : categories) {
            if (counter != 0) {
                if (counter == size - 1) {
                    delim = " and ";
                } else {
                    delim = ", ";
                }
            }
            counter++;

            // The all-data category discards any labels already collected and ends the loop.
            if (dc == DataCategory.DATA_CATEGORY_ALL) {
                desc = "All Mobile Data";
                break;
            }

            if (dc == DataCategory.DATA_CATEGORY_ADS) {
                desc += delim + dc.getLabel();
            } else if (dc == DataCategory.DATA_CATEGORY_AUDIO) {
                desc += delim + dc.getLabel();
            } else if (dc == DataCategory.DATA_CATEGORY_VIDEO) {
                desc += delim + dc.getLabel();
            } else if (dc == DataCategory.DATA_CATEGORY_BACKGROUND) {
                desc += delim + dc.getLabel();
            } else if (dc == DataCategory.DATA_CATEGORY_IMAGE) {
                desc += delim + dc.getLabel();
            } else if (dc == DataCategory.DATA_CATEGORY_APK) {
                desc += delim + dc.getLabel();
            }
        }
        // Lowercases everything collected, then adds the prefix. For example, the all-data case
        // becomes "Limiting all mobile data".
        desc = "Limiting " + desc.toLowerCase();
        return desc;
    }

    /*****
     * * Update if going to be roaming network and today roaming used MB *
     */
    public final void updateRoamingStatus(boolean is_roaming, int todayUsedMB) {
        OCNotificationManager.LOG.debug("updateRoamingStatus: is roaming:" + is_roaming + ",roamingTodayUsedMB:"
                + todayUsedMB);
        // Only stores the values. The manager calls handle() afterwards.
        roaming = is_roaming;
        roamingTodayUsedMB = todayUsedMB;
    }

    /*****
     * * Handle warning notification. *
     */
    public final boolean handle() {
        boolean warned = false;
        boolean warn_option_high = DataControl.getInstance().isWarnOptionEnabled(DataCondition.PLAN_HIGH);
        boolean warn_option_low = DataControl.getInstance().isWarnOptionEnabled(DataCondition.PLAN_LOW);
        boolean warn_option_dlmt = DataControl.getInstance().isWarnOptionEnabled(DataCondition.DAILY_LIMIT);
        boolean warn_option_roaming = DataControl.getInstance().isWarnOptionEnabled(DataCondition.ROAMING);

        DataControlMonitor monitor = DataControlMonitor.getInstance();
        int remainMinutes = monitor.getRemainingMinutes();
        boolean paused = remainMinutes > 0 ? true : false;
        // Same gating as buildWarning, so it is decided here whether building text is worth
        // trying.
        boolean r_h = reachHigh && (warn_option_high || paused);
        boolean r_l = reachLow && (warn_option_low || paused);
        boolean r_d = reachDaily && (warn_option_dlmt || paused);
        boolean r_r = roaming && (warn_option_roaming || paused);
        OCNotificationManager.LOG.debug("WarningNotificationHandler::handle()," + "reach_high:" + reachHigh
                + ", high enable:" + warn_option_high + ",reach_low:" + reachLow + ",low eanble:" + warn_option_low
                + ",reach_daily:" + reachDaily + ",day limit eanble:" + warn_option_dlmt + ",roaming:" + roaming
                + ",roaming enable:" + warn_option_roaming + ", is restriction paused:" + paused);

        warned = r_h || r_l || r_d || r_r;

        if (warned) {
            StringBuffer title = new StringBuffer();
            StringBuffer desc = new StringBuffer();
            StringBuffer desc2 = new StringBuffer();
            boolean isBuildSuccess = buildWarning(title, desc, desc2);
            // False when no monthly limit is set, so the manager goes on to the info handler.
            warned = isBuildSuccess;
            if (isBuildSuccess) {
            		if(TaggedLogger.isDebugEnabled())
                    {
                    	OCNotificationManager.LOG.debug("NotificationUtils createDCWarningNotification");
                    }
            		// Clears first, so the warning replaces whatever was shown.
            		NotificationHelper.clear(manager.context);
            		Intent intent = new Intent(manager.context, HomeScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("key_tab_position", 2);

                    // create pending intent
                    PendingIntent pending = PendingIntent.getActivity(manager.context, 0, intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            
                    NotificationHelper.showNormal(manager.context, pending, title.toString(), desc.toString(), desc2.toString());
            }
        }
        // Minute checks start only while a warning is shown and a pause is running.
        // NotificationHandler stops them once the pause ends.
        if (warned) {
            int remain_minutes = DataControlMonitor.getInstance().getRemainingMinutes();
            if (remain_minutes > 0) {
                OCNotificationManager.LOG.debug("Restriction is suspened, start time detecting check");
                manager.notificationHandler.scheduleRestrictionCheck();
            }
        }

        return warned;
    }

    /*****
     * * Update the byte limit status *
     */
    public final boolean updateByteLimit(boolean reach_high, boolean reach_low, boolean reach_daily, long used_bytes,
            long today_used_bytes) {
        OCNotificationManager.LOG.debug("updateByteLimit: reach_high:" + reach_high + ",reach_low:" + reach_low
                + ",reach_daily:" + reach_daily);

        boolean isChanged = false;
        // Only the three reached flags decide the result. Byte counts are always stored but never
        // mark a change.
        if (reachHigh != reach_high) {
            reachHigh = reach_high;
            isChanged = true;
        }
        if (reachLow != reach_low) {
            reachLow = reach_low;
            isChanged = true;
        }
        if (reachDaily != reach_daily) {
            reachDaily = reach_daily;
            isChanged = true;
        }
        usedBytes = used_bytes;
        todayUsedBytes = today_used_bytes;
        return isChanged;
    }
}
