/*
 * Switches the data manager fragment between the last-day and plan time ranges. It updates the
 * button image and reloads the data.
 */
package com.pelvitec.vpnui.views;

import android.view.View;

final class PlanToggleListener implements View.OnClickListener {
    final DataManagerFragment owner;

    PlanToggleListener(DataManagerFragment ownerFragment) {
        owner = ownerFragment;
    }

    public final void onClick(View b) {
        // Only LASTDAY and PLAN toggle. Any other range leaves everything unchanged, so the click
        // does nothing.
        if (owner.timeRange == BillingPeriod.LASTDAY) {
            owner.setTimeRange(BillingPeriod.PLAN);
            owner.timeButton.setImageDrawable(owner.planButtonDrawable);
            owner.refreshLoader(owner.timeRange);
        } else if (owner.timeRange == BillingPeriod.PLAN) {
            owner.setTimeRange(BillingPeriod.LASTDAY);
            owner.timeButton.setImageDrawable(owner.dayButtonDrawable);
            owner.refreshLoader(owner.timeRange);
        }
    }
}
