package com.pelvitec.vpnui.views;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pelvitec.vpnui.activity.SoloAppSettings;

/**
 * Opens the usage chart of the tapped app (SoloAppSettings) from the savings list. The adapter's
 * items are package names.
 */
final class AppStatsClickListener implements AdapterView.OnItemClickListener
{
    final SavingsFragment owner;

    AppStatsClickListener(SavingsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(owner.getActivity(), SoloAppSettings.class);
        intent.putExtra("key_pkg_name", (String) parent.getItemAtPosition(position));
        intent.putExtra("key_stats_type", owner.period);
        owner.startActivity(intent);
    }
}
