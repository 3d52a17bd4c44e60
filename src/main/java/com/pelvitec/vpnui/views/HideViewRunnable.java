/*
 * Hides the owner's map border layout when run. INVISIBLE keeps the layout's space, unlike GONE.
 */
package com.pelvitec.vpnui.views;

import android.view.View;

final class HideViewRunnable implements Runnable
{
    final QoeStatsFragment owner;

    HideViewRunnable(QoeStatsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.mapBorderLayout.setVisibility(View.INVISIBLE);
    }
}
