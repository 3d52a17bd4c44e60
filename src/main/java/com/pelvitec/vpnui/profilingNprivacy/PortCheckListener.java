/*
 * Click handler shared by all port rows: it reads the Port and Host stored under keyed tags on the
 * clicked box and passes them, with the box's current state, to the adapter's onPortStateChanged.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

import com.pelvitec.asimov.ocengine.profilingNprivacy.Host;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Port;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.profilingNprivacy.threestates.ThreeStateCheckBox;

final class PortCheckListener implements View.OnClickListener
{
    final HostListAdapter adapter;

    PortCheckListener(HostListAdapter adapter_)
    {
        adapter = adapter_;
    }

    public final void onClick(View view_)
    {
        ThreeStateCheckBox stateButton = (ThreeStateCheckBox) view_;
        // Both tags are set in HostListAdapter.getChildView; the view must be a ThreeStateCheckBox
        // or the cast above fails.
        Port port = (Port) view_.getTag(R.id.PORT_TAG_ID);
        Host host = (Host) view_.getTag(R.id.HOST_TAG_ID);

        adapter.onPortStateChanged(host, port, stateButton.getState());
    }
}
