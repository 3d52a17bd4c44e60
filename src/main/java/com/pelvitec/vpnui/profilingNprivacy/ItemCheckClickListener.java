/*
 * Click handler shared by all checkboxes of an AppItemAdapter. While the adapter is enabled, it
 * applies the box's state to the tagged row's app and its children, then calls onItemStateChanged.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

import com.pelvitec.vpnui.profilingNprivacy.threestates.ThreeStateCheckBox;

final class ItemCheckClickListener
  implements android.view.View.OnClickListener
{

    ItemCheckClickListener(AppItemAdapter appiemadapter)
    {
        super();
        owner = appiemadapter;
    }

    @Override
    public final void onClick(View v)
    {
        if (owner.enabled) {
            ThreeStateCheckBox threestatecheckbox = (ThreeStateCheckBox)v;
            AppItem appitem = (AppItem)v.getTag();
            appitem.app.setStateWithChildren(threestatecheckbox.getState(), owner.type);
            owner.onItemStateChanged(appitem);
        }
    }

    final AppItemAdapter owner;
}
