package com.pelvitec.util;

import com.pelvitec.client.core.AppContext;

/**
 * Holder idiom: the monitor is built when this class is first used, so AppContext.appContext must
 * be set by then.
 */
final class DefaultInstanceHolder {
    static final TelephonyStateMonitor defaultInstance = new TelephonyStateMonitor(AppContext.appContext, (byte) 0);
}
