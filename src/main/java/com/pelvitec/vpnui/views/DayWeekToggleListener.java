/*
 * Switches a QoeStatsFragment between the last-day and last-week ranges on each tap, updating the
 * button icon and reloading the data.
 */
package com.pelvitec.vpnui.views;

import android.view.View;

final class DayWeekToggleListener implements View.OnClickListener
{
    final QoeStatsFragment owner;

    DayWeekToggleListener(QoeStatsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v)
    {
        // Any range other than LASTDAY, null included, takes the else branch and switches to
        // LASTDAY.
        if (owner.timeRange == BillingPeriod.LASTDAY)           // day is showing, switch to week
        {
            owner.timeButton.setImageDrawable(owner.weekDrawable);
            owner.setTimeRange(BillingPeriod.LASTWEEK);
            // setTimeRange runs first, so reload receives the new range.
            QoeStatsFragment.reload(owner, owner.timeRange);
        }
        else
        {
            owner.timeButton.setImageDrawable(owner.dayDrawable);
            owner.setTimeRange(BillingPeriod.LASTDAY);
            QoeStatsFragment.reload(owner, owner.timeRange);
        }
    }
}
