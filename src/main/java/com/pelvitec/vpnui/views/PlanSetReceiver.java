/*
 * One-shot listener for the plan-set broadcast, registered when the plan dialog opens. It
 * unregisters itself from the delivering context, then reloads the fragment's current period and
 * redraws the warnings, toggles and plan layout.
 */
package com.pelvitec.vpnui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlanSetReceiver extends BroadcastReceiver
{

    final DataManagerFragment fragment;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if("com.pelvitec.asimov.DATESET".equals(intent.getAction()))
        {
            context.unregisterReceiver(this);
            fragment.refreshLoader(fragment.timeRange);
            fragment.updateWarningState();
            fragment.updateToggleButtons();
            fragment.updatePlanLayout();
        }
    }

    public PlanSetReceiver(DataManagerFragment fragment)
    {
        super();
        this.fragment = fragment;
    }
}
