/*
 * Switches the tracker stats fragment between the last-day and last-week periods. It swaps the
 * button image, stores the new period and reloads the list.
 */
package com.pelvitec.vpnui.views;

import android.view.View;

final class PeriodToggleListener implements View.OnClickListener {
    final TrackerStatsFragment owner;

    PeriodToggleListener(TrackerStatsFragment ownerFragment) {
        owner = ownerFragment;
    }

    public final void onClick(View b) {
        // Any period other than LASTDAY, null included, switches to LASTDAY.
        if (owner.period == BillingPeriod.LASTDAY) {
            owner.timeButton.setImageDrawable(owner.weekDrawable);
            owner.setPeriod(BillingPeriod.LASTWEEK);
            // setPeriod has already stored the new value, so refreshLoader receives the new
            // period.
            owner.refreshLoader(owner.period);
        } else {
            owner.timeButton.setImageDrawable(owner.dayDrawable);
            owner.setPeriod(BillingPeriod.LASTDAY);
            owner.refreshLoader(owner.period);
        }
    }
}
