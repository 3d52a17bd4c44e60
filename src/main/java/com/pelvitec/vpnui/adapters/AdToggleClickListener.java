/*
 * Flips one app's ad handling between Block and Mark when the row's right region is clicked, then
 * redraws that row's counter, progress bar and icon through the adapter's static helpers. It reads
 * the current config from the service manager, builds a fresh config with the opposite state and
 * applies it. The views it updates are the ones handed in when the row was bound.
 */
package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.ad.AdState;
import com.pelvitec.asimov.ocengine.common.AppADInfo;

final class AdToggleClickListener implements View.OnClickListener {
    final AdListAdapter AdListAdapter;
    private String pkgName;
    private Context ctx;
    private ImageView scanOrBlock;
    private ProgressBar bar;
    private TextView progDesc;
    private AppADInfo info;

    public AdToggleClickListener(AdListAdapter AdListAdapter, String pkgName,
                                 Context parentContext, ImageView block_scan_icon,
                                 ProgressBar bar, TextView tView, AppADInfo info) {
        this.AdListAdapter = AdListAdapter;
        this.pkgName = pkgName;
        this.ctx = parentContext;
        this.scanOrBlock = block_scan_icon;
        this.bar = bar;
        this.progDesc = tView;
        this.info = info;
    }

    public final void onClick(View v) {

        ServiceApiManager apiMan = ServiceApiManager.getInstance();

        AdCfg curCfg = null;
        try {
            curCfg = apiMan.getAdConfig(this.pkgName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed or empty lookup counts as Mark, so the first click on an unconfigured app
        // requests Block.
        AdState state = curCfg != null ? curCfg.getState() : AdState.Mark;

        // Any state other than Block toggles to Block.
        AdState newState = state == AdState.Block ? AdState.Mark : AdState.Block;
        AdCfg newCfg = new AdCfg();
        newCfg.setName(this.pkgName);
        newCfg.setState(newState);
        try {
            apiMan.applyAdConfig(newCfg);

        } catch(Exception e) {
            e.printStackTrace();
            return;
        }

        // The row shows the new state only once applying it succeeded.
        AdListAdapter.updateProgress(this.ctx, newState, this.info, this.bar, this.progDesc);
        AdListAdapter.setIconForState(this.ctx, newState, scanOrBlock);
    }
}
