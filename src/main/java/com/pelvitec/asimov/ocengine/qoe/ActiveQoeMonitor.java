/*
 * Runs active quality-of-experience probes from one shared instance. startMonitoring posts a
 * MonitorTask to a dedicated handler thread, and that task's detectBestQoe call runs one HostProbe
 * per fixed host on a cached thread pool, waits up to 30 seconds and keeps the highest-scoring
 * QoeResult. The connection fields start from ConnectivityManager and are later replaced by
 * onConnectionChanged. MonitorTask reads roaming and networkType directly.
 */
package com.pelvitec.asimov.ocengine.qoe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Monitors the active QoE value. There is only one instance of this class.
 */
public class ActiveQoeMonitor {
    static final TaggedLogger LOG = TaggedLogger.getInstance(ActiveQoeMonitor.class);
    private static final String[] hosts = new String[] { "www.yahoo.com", "www.google.com", "www.cnn.com" };

    private Handler handler;
    private boolean connected = false;
    boolean roaming = false;
    /**
     * ConnectivityManager type code; 1 (TYPE_WIFI) is probed as Wi-Fi and any other value as
     * mobile.
     */
    int networkType = 0;
    private Context context = AppContext.appContext;

    private ActiveQoeMonitor() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network the defaults stay (not connected, type 0), so detectBestQoe
        // returns null until a connection is reported.
        if (active != null) {
            this.networkType = active.getType();
            this.connected = active.isConnected();
        }

        // All monitoring runs on this looper, so a second startMonitoring call queues behind the
        // first instead of running in parallel.
        this.handler = new Handler(SystemUtils.startHandlerThread("ActiveQoeHandler").getLooper());
    }

    /**
     * Lets ActiveQoeMonitorHolder reach the private constructor; the byte argument is ignored.
     */
    ActiveQoeMonitor(byte unused) {
        this();
    }

    public static ActiveQoeMonitor getInstance() {
        return ActiveQoeMonitorHolder.INSTANCE;
    }

    /**
     * Returns the first result with the highest qoe, so ties go to the earlier host; an empty list
     * yields null.
     */
    private static QoeResult pickBestResult(List<QoeResult> results) {
        QoeResult result = null;
        if (results.size() > 0) {
            result = results.get(0);
        }
        for (int i = 1; i < results.size(); i++) {
            if (results.get(i).getQoe() > result.getQoe())
                result = results.get(i);
        }

        return result;
    }

    final QoeResult detectBestQoe() {
        LOG.debug("ActiveQoeHandler::handle");
        QoeResult result = null;
        if (!this.connected) {
            LOG.info("Stop detect since connection is disconnected");
        } else {
            NetworkType type;
            if (this.networkType == 1) {
                type = NetworkType.WIFI;
            } else
                type = NetworkType.MOBILE;

            final ExecutorService executor = Executors.newCachedThreadPool();
            int totalHostSize = hosts.length;
            List<Future<QoeResult>> futureList = new ArrayList<Future<QoeResult>>(totalHostSize);
            for (String host : hosts) {
                Future<QoeResult> future = executor.submit(new HostProbe(host, type));
                futureList.add(future);
            }
            // shutdown accepts no new tasks but lets the probes run, and it lets awaitTermination
            // return as soon as all three finish instead of waiting the full timeout.
            executor.shutdown();

            try {
                // On timeout shutdownNow interrupts the running probes; an interrupt here is
                // swallowed, and unfinished futures are scored as failures below.
                if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                    LOG.debug("thread timeout, terminate");
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
            }

            List<QoeResult> results = new ArrayList<QoeResult>();
            for (int i = 0; i < totalHostSize; i++) {
                String host = hosts[i];
                Future<QoeResult> future = futureList.get(i);
                if (future.isDone()) {
                    try {
                        QoeResult rst = future.get();
                        results.add(rst);
                    } catch (Exception e) {
                        // One sample with one loss is 100 percent loss, so this fallback always
                        // scores qoe 1, the lowest.
                        results.add(new QoeResult(host, 1, 1, -1, type));
                        LOG.debug("host " + host + " get exception when getting future");
                    }
                } else {
                    results.add(new QoeResult(host, 1, 1, -1, type));
                    LOG.debug("host " + host + " is not finished in 30 seconds");
                }
            }
            // pick the best result
            result = pickBestResult(results);
        }

        return result;
    }

    /**
     * Only records the new state; no probe starts here, so the change takes effect on the next
     * startMonitoring call.
     */
    public final void onConnectionChanged(int iftype, boolean aconnected, boolean roaming) {
        boolean isWifi = false;
        if (iftype == 1) {
            isWifi = true;
        }
        LOG.debug("Connection state changed, cur connected:" + aconnected + ", iftype:" + iftype + ",it's wifi:"
                + isWifi + ",mIsRoaming:" + this.roaming);

        this.networkType = iftype;
        this.connected = aconnected;
        this.roaming = roaming;
    }

    public final void startMonitoring() {
        this.handler.post(new MonitorTask(this));
    }
}
