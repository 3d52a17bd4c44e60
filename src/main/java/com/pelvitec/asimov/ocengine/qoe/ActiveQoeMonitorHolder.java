/*
 * Holds the shared ActiveQoeMonitor, created when this class is first initialized.
 */
package com.pelvitec.asimov.ocengine.qoe;

final class ActiveQoeMonitorHolder {
    static final ActiveQoeMonitor INSTANCE = new ActiveQoeMonitor((byte) 0);
}
