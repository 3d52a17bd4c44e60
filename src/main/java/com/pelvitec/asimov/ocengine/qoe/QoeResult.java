/*
 * Holds one host's probe measurement. Through the NetworkType constructor it derives a qoe score
 * from 1 (worst) to 6 (best), judged first by loss ratio and then by average RTT.
 */
package com.pelvitec.asimov.ocengine.qoe;

import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;

public final class QoeResult {

    private String host;
    private int sampleSize;
    private int packetLoss;
    private int qoe;
    private int rtt;

    public QoeResult(String _host, int _sampleSize, int _packetloss, int _rtt, NetworkType nt) {
        // Delegates with qoe -1, which the steps below then overwrite.
        this(_host, _sampleSize, _packetloss, _rtt, -1);

        // The division is in double, so a zero sampleSize gives an infinite or NaN percent rather
        // than an exception.
        double lossPercent = this.packetLoss * 100.0D / this.sampleSize;
        if (lossPercent >= 100.0D) {
            this.qoe = 1;
        } else if (lossPercent >= 50.0D) {
            this.qoe = 2;
        } else {
            // Non-mobile networks use 350/500 ms and MOBILE uses 250/750 ms. For example, on Wi-Fi
            // 2 losses of 6 samples is 33 percent, so RTT decides, and an rtt of 400 (at least
            // 350, below 500) gives qoe 4.
            int rttLear = 350;
            int rttMedium = 500;

            if (nt == NetworkType.MOBILE) {
                rttLear = 250;
                rttMedium = 750;
            }
            if (this.rtt >= rttMedium) {
                this.qoe = 3;
            } else if (this.rtt >= rttLear) {
                this.qoe = 4;
            } else if (this.rtt >= 150) {
                this.qoe = 5;
            } else
                this.qoe = 6;
        }
    }

    public QoeResult(String _host, int sampleSize, int packetLoss, int rtt, int qoe) {
        this.host = _host;
        this.rtt = rtt;
        this.packetLoss = packetLoss;
        this.sampleSize = sampleSize;
        this.qoe = qoe;
    }

    public final int getQoe() {
        return qoe;
    }

    public final int getPacketLoss() {
        return this.packetLoss;
    }

    public final int getRtt() {
        return this.rtt;
    }

    public final int getSampleSize() {
        return this.sampleSize;
    }

    public final String getHost() {
        return this.host;
    }

    /**
     * Returns the raw loss count, the same value as getPacketLoss, not a ratio.
     */
    public final int getLossRate() {
        return this.packetLoss;
    }

    public final String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("host:").append(host).append(", sample size:").append(this.sampleSize).append(", Package Loss:")
                .append(packetLoss).append(", RTT:").append(this.rtt).append(", Qoe:").append(this.qoe);
        return sbuf.toString();
    }
}
