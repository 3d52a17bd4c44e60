/*
 * Reads the SmsNotification from the "sms_trigger_payload" extra. The started check and the choice
 * between dispatching and queueing are both made under receiverLock, so no other task that takes
 * that lock can interleave with them.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Intent;

import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.SmsNotification;

/**
 * Dispatches a received SMS trigger, or buffers it while the OCEngine
 * is not started yet.
 */
final class SmsTriggerTask implements Runnable {

    final OCEngineService service;
    final Intent intent;
    
    SmsTriggerTask(OCEngineService vpnService, Intent params) {
        this.service = vpnService;
        this.intent = params;
    }

    @Override
    public final void run() {
        SmsNotification info = (SmsNotification)intent.getParcelableExtra(
                "sms_trigger_payload");

        // A missing or null payload is ignored and never touches the lock.
        if (info != null) {
            synchronized (service.receiverLock) {
                if (service.ocEngineStarted) {
                    ClientEngine.getInstance().onSmsNotification(info);
                } else {
                    // While the engine is not started, the notification is kept in pendingSms
                    // instead of being dropped.
                    service.pendingSms.add(info);
                    if (TaggedLogger.isTraceEnabled()) {
                        OCEngineService.log.trace("Unprocessed sms: " + service.pendingSms.size());
                    }
                }
            }
        }
    }
    
}
