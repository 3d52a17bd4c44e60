package com.pelvitec.asimov.ocengine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvitec.crypto.TaggedLogger;

/**
 * Entry service that the rest of the app starts (action com.pelvitec.asimov.ocengine.FAKESERVICE,
 * the restart alarm). It hands its start extras on to OCEngineService, marked as coming from
 * FakeService, and stops itself.
 */
public class FakeService extends Service {

    static final TaggedLogger log = TaggedLogger.getInstance(FakeService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent i = new Intent(this, OCEngineService.class);
        if (intent != null && intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        // OCEngineService treats a start without this extra as "not started by FakeService".
        i.putExtra("fakeservice", true);
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[onStartCommand] Forwarding " + intent + " to OCEngineService");
        }
        startService(i);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
