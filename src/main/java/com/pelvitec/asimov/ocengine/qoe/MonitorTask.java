/*
 * Runs one active QoE round on the monitor's handler thread and acts on the result. It feeds
 * OCDataRestrictDetector, reports and stores the measurement, and finally notifies OCEngine with
 * START, or with SLIENT_START when losses reach half the samples.
 */
package com.pelvitec.asimov.ocengine.qoe;

import com.pelvitec.asimov.ocengine.OCDataRestrictDetector;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineCommand;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;

final class MonitorTask implements Runnable {
    final ActiveQoeMonitor monitor;

    MonitorTask(ActiveQoeMonitor monitor) {
        this.monitor = monitor;
    }

    public final void run() {
        ActiveQoeMonitor.LOG.debug("startActiveQoEMonitor");
        QoeResult result = this.monitor.detectBestQoe();
        OCEngineCommand cmd = OCEngineCommand.START;

        if (result == null) {
            ActiveQoeMonitor.LOG.debug("Can't get QoE, maybe network is unavailable. Restart passive QoE monitoring");
            // A null result only arises while the monitor is disconnected; the restriction check
            // still runs, with qoe -1 and 50 percent loss.
            OCDataRestrictDetector.getInstance().checkBackgroundRestriction(-1, 50);
        } else {
            ActiveQoeMonitor.LOG.debug("Active QoE detected as " + result);
            // Integer percent: 2 losses of 6 samples gives 200 / 6 = 33, so the command stays
            // START, while 3 of 6 gives exactly 50 and switches to SLIENT_START.
            int lossPercent = result.getPacketLoss() * 100 / result.getSampleSize();
            if (lossPercent >= 50) {
                ActiveQoeMonitor.LOG
                        .debug("Found poor QoE value(<2), Slient restart passive QoE monitoring--Not enable active mode until found good QoE value(>2)");
                cmd = OCEngineCommand.SLIENT_START;
            }

            OCDataRestrictDetector.getInstance().checkBackgroundRestriction(result.getQoe(), lossPercent);
            OCEngine.reportActiveQoeLog(result.getHost(), result.getRtt(), result.getLossRate(),
                    result.getSampleSize(), result.getQoe());

            // Roaming takes precedence over Wi-Fi when labelling the stored record.
            NetworkType networkType = NetworkType.MOBILE;
            if (this.monitor.roaming)
                networkType = NetworkType.ROAMING;
            else if (this.monitor.networkType == 1) {
                networkType = NetworkType.WIFI;
            }
            ActiveQoeMonitor.LOG.debug("add qoe from active qoe into db, network type:" + networkType);
            QoeStore.getInstance().addQoeRecord(result, networkType);
        }

        // Runs on both paths; the first flag is true only for type 0 (TYPE_MOBILE).
        OCEngine.notifyQoEConditionsChange(this.monitor.networkType == 0, this.monitor.roaming, false, cmd);
    }
}
