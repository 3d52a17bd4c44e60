/*
 * Click handler shared by all host rows: it reads the Host from the clicked box and passes it,
 * with the box's current state, to the adapter's onHostStateChanged.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

import com.pelvitec.asimov.ocengine.profilingNprivacy.Host;
import com.pelvitec.vpnui.profilingNprivacy.threestates.ThreeStateCheckBox;

final class HostCheckListener implements View.OnClickListener
{
    final HostListAdapter adapter;

    HostCheckListener(HostListAdapter adapter_)
    {
        adapter = adapter_;
    }

    public final void onClick(View view_)
    {
        ThreeStateCheckBox stateButton = (ThreeStateCheckBox) view_;
        // The view must be a ThreeStateCheckBox whose unkeyed tag holds a Host, as getGroupView
        // sets it.
        Host host = (Host) view_.getTag();

        adapter.onHostStateChanged(host, stateButton.getState());
    }
}
