/*
 * Handles a click on one domain row. When the adapter carries app opt info, it asks for
 * confirmation before switching to the manage sites screen; otherwise it opens that screen
 * straight away for the clicked domain. The position is fixed when the row is bound and is looked
 * up in the adapter's current list at click time.
 */
package com.pelvitec.vpnui.adapters;

import android.app.AlertDialog;
import android.view.View;

import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.vpnui.activity.ManageAppsScreen;

final class DomainClickListener implements View.OnClickListener {
    final  DomainListAdapter domainListAdapter;

    int position;

    public DomainClickListener(DomainListAdapter domainListAdapter, int position) {
        this.domainListAdapter = domainListAdapter;
        this.position = position;
    }

    public final void onClick(View v) {

        DomainSSLInfo domainSSLInfo = domainListAdapter.domains.get(position);
        //With app info present, offer to go to manage sites
        if(this.domainListAdapter.optInfo != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(domainListAdapter.activity);
            // setCancelable(false) forces an explicit Yes or No answer.
            builder.setMessage("Go to Manage Sites?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new ManageSitesClickListener(this))
                    .setNegativeButton("No", new CancelClickListener(this));
            AlertDialog alert = builder.create();
            alert.show();

        }
        else
        {
            DomainSSLInfo info = domainListAdapter.domains.get(position);
            ManageAppsScreen.launch(v.getContext(), info);
        }
    }
}
