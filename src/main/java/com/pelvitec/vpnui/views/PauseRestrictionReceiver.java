/*
 * Handles the data-control notify broadcast sent in reply to a pause or resume request from
 * DataManagerFragment. It unregisters itself through the fragment, swaps the spinner back for the
 * action button, and redraws the banner: a pause_restriction extra of true, which is also the
 * default when the extra is missing, shows the pause countdown, and false lists the limits.
 */
package com.pelvitec.vpnui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class PauseRestrictionReceiver extends BroadcastReceiver
{

    final DataManagerFragment fragment;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if("com.pelvitec.asimov.ocengine.datacontrol.notify".equals(intent.getAction()))
        {
            DataManagerFragment.logger.debug((new StringBuilder()).append("Received intent ").append(intent.getAction()).append(" Pause ").append(intent.getBooleanExtra("pause_restriction", true)).toString());
            // Unregistering first means each request is answered by exactly one reply.
            fragment.unregisterPauseReceiver();
            fragment.progressBar.setVisibility(View.GONE);
            fragment.dataActionButton.setVisibility(View.VISIBLE);
            if(intent.getBooleanExtra("pause_restriction", true))
                fragment.showPauseRestriction();
            else
                fragment.showResumeRestriction();
        }
    }

    public PauseRestrictionReceiver(DataManagerFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

}
