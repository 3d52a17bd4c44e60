/*
 * On Yes in the confirmation dialog, closes the hosting activity and opens the manage screen for
 * the domain at the position recorded by DomainClickListener.
 */
package com.pelvitec.vpnui.adapters;

import android.content.DialogInterface;

import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.vpnui.activity.ManageAppsScreen;

final class ManageSitesClickListener implements DialogInterface.OnClickListener {
    final DomainClickListener parent;

    ManageSitesClickListener(DomainClickListener domainClickListener) {
        parent = domainClickListener;
    }

    public final void onClick(DialogInterface dialog, int id) {
        // finish() does not stop this method, so the launch below still runs from this activity.
        parent.domainListAdapter.activity.finish();
        DomainSSLInfo domainSSLInfo = parent.domainListAdapter.domains.get(parent.position);
        ManageAppsScreen.launch(parent.domainListAdapter.activity, domainSSLInfo);
    }
}
