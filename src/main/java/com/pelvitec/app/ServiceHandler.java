/*
 * Runs the service-binding check on the manager's handler thread. Message 1 cancels other queued
 * checks. While not connected it lazily creates a single ManagerConnection, calls bindService with
 * BIND_AUTO_CREATE on an explicit intent for OCVPNService, and reposts itself after 5 s. Once
 * connected it only logs, which ends the polling until a disconnect or ensureConnected posts
 * message 1 again.
 */
package com.pelvitec.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelvitec.asimov.ocengine.OCVPNService;

final class ServiceHandler extends Handler {
    final ServiceApiManager manager;

    @Override
    public final void handleMessage(final Message msg) {
        // Every exception is swallowed so the handler thread survives; one thrown before
        // scheduleCheck leaves no recheck queued.
        try {
            switch (msg.what) {
            case 1:
                // removes any pending timers.
                manager.handler.removeMessages(1);
                // If Not Connected then bind the Service.
                if (manager.connected == false) {
                    // Not Connected
                    Log.i("ServiceAPIManager", "Checking connection.");
                    if (manager.connected == false) {
                        // Not Connected
                        if (manager.serviceConnection == null) {
                            // Created once and reused by every later bindService call.
                            manager.serviceConnection = new ManagerConnection(manager);
                        }
                        Intent bindService = new Intent("com.pelvitec.asimov.service.BIND", null, manager.context,
                                OCVPNService.class);
                        try {
                            // Binds the Service.
                            boolean bResult = manager.context.bindService(bindService, manager.serviceConnection, Context.BIND_AUTO_CREATE);

                            Log.i("ServiceAPIManager", "Bind Service Result: " + bResult);
                        } catch (Exception e) {
                            Log.e("ServiceAPIManager", "Error in bindService ", e);
                        }
                    }
                    // Messaging to perform re-check.
                    manager.scheduleCheck(5000L);
                } else {
                    Log.i("ServiceAPIManager", "Service Connection established.");
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Constructor
     *
     * @param looper Message Looper
     */
    ServiceHandler(final ServiceApiManager manager, final Looper looper) {
        super(looper);
        this.manager = manager;
    }
}
