package com.pelvitec.asimov.update.poll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.asimov.update.wakelock.WakeLockedIntentService;

/** This BroadcastReceiver captures certain Intents and forwards them to the {@link PollingUpgradeCheckService}, which is responsible for checking and downloading the upgrade package.
 */
public class PollingUpgradeCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // start the upgrade check service
        intent.setClass(context, PollingUpgradeCheckService.class);
        WakeLockedIntentService.startWakeLocked(context, intent);
    }

}
