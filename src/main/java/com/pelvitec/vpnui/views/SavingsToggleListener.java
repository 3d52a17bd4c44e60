/*
 * Flips a SavingsFragment between the last-day and last-week periods on each tap of its time
 * button.
 */
package com.pelvitec.vpnui.views;

import android.view.View;

final class SavingsToggleListener implements View.OnClickListener
{
    final SavingsFragment owner;

    SavingsToggleListener(SavingsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v)
    {
        // Any period other than LASTDAY goes to LASTDAY. setPeriod runs before loadPeriod, so the
        // newly chosen period is the one loaded.
        if (owner.period == BillingPeriod.LASTDAY)
        {
            owner.timeButton.setImageDrawable(owner.weekIcon);
            owner.setPeriod(BillingPeriod.LASTWEEK);
            owner.loadPeriod(owner.period);
        }
        else
        {
            owner.timeButton.setImageDrawable(owner.dayIcon);
            owner.setPeriod(BillingPeriod.LASTDAY);
            owner.loadPeriod(owner.period);
        }
    }
}
