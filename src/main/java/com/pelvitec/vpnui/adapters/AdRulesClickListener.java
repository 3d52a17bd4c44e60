/*
 * Opens the ad rules screen for one app when the row's title region is clicked, passing its
 * package name plus its ad and total byte counts as intent extras.
 */
package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.vpnui.activity.AdRulesActivity;

final class AdRulesClickListener implements View.OnClickListener {
    final AdListAdapter AdListAdapter;
    private String pkgName;
    private Context ctx;
    private AppADInfo inf;

    public AdRulesClickListener(AdListAdapter AdListAdapter, String pkgName, Context parentContext, AppADInfo info) {
        this.AdListAdapter = AdListAdapter;
        this.pkgName = pkgName;
        this.ctx = parentContext;
        this.inf = info;
    }

    public final void onClick(View v) {
        Intent it = new Intent (this.ctx, AdRulesActivity.class);
        it.putExtra("key_pkg_name", this.pkgName);
        // Both byte counts come from the AppADInfo captured when the row was bound, so they match
        // what the row last showed.
        it.putExtra("AD_TRAFFIC", this.inf.getAdBytes());
        it.putExtra("TOTAL_TRAFFIC", this.inf.getAppTotalBytes());
        ctx.startActivity(it);
    }
}
