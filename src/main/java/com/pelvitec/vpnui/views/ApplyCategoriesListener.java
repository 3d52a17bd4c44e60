/*
 * Turns the choices ticked in a category dialog into a restriction bit mask and sends it to the
 * service as the limit for one traffic category. Afterwards it refreshes the owning fragment's
 * badges and warning banner.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;

final class ApplyCategoriesListener implements DialogInterface.OnClickListener {
    final DataManagerFragment owner;
    final boolean[] checked;
    final CategoryTrafficInfo info;

    ApplyCategoriesListener(DataManagerFragment theFragment, boolean[] checkedArray, CategoryTrafficInfo theInfo) {
        owner = theFragment;
        checked = checkedArray;
        info = theInfo;
    }

    public final void onClick(DialogInterface dialogInterface, int whatever) {
        try {
            if (ServiceApiManager.getInstance().isConnected()) {
                int restrictions = 0;
                // Entry i sets bit i, so only the first four entries are read and the array needs
                // at least four. For example {true, false, true, false} gives 1 | 4 = 5.
                for(int index = 0; index < 4; index++) {
                    if(checked[index]) {
                        restrictions |= (1 << index);
                    }
                }
                // Nothing is sent when the service is not connected. Any exception from the
                // service calls is swallowed.
                ServiceApiManager.getInstance().setCategoryLimit(info
                        .getCategory(), restrictions);
            }
        }
        catch (Exception e) {}
        // These refreshes run in every case: when the limit was sent, when nothing was sent and
        // when an exception was swallowed.
        owner.updateBadges();
        owner.updateWarningState();
    }
}
