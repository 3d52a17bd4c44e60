/*
 * Publishes binding state into the ServiceApiManager's package-private fields: connect wraps the
 * binder and sets connected, and disconnect clears both and posts message 1 after 5 s so
 * ServiceHandler starts rebinding.
 */
package com.pelvitec.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.pelvitec.asimov.ocengine.IOCVPNStub;

final class ManagerConnection implements ServiceConnection {
    final ServiceApiManager manager;

    @Override
    public final  void onServiceConnected(final ComponentName className, final IBinder service) {
        // Wrap the binder in the service interface
        manager.service = IOCVPNStub.asInterface(service);

        manager.connected = true;
        Log.i("ServiceAPIManager", "Connected to Service.");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        manager.connected = false;
        manager.service = null;
        //schedule the check.
        manager.handler.sendEmptyMessageDelayed(1, 5000L);
        Log.i("ServiceAPIManager", "Disconnected from Service.");
    }

    ManagerConnection(ServiceApiManager serviceApiManager) {
        this.manager = serviceApiManager;
    }
}
