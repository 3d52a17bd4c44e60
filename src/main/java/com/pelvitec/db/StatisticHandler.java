/*
 * Runs StatisticService work on the looper that the service hands in. Each message code carries a
 * record object that is passed to TrafficReportStore or DataControlMonitor. The submit message
 * also flushes the queued logs. When the clock has moved into a new hour since the last report, it
 * writes hourly reports and prunes old data.
 */
package com.pelvitec.db;

import android.os.Looper;
import android.os.Message;

import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.MessageDispatcher;

import java.util.Date;

final class StatisticHandler extends MessageDispatcher {
	/**
	 * Message codes; describeWhat must have a case for each one, or it throws.
	 */
	static final int				MSG_SUBMIT_DB					= 1;
	static final int				MSG_ADD_COOKIE_BLOCKED			= 2;
	static final int				MSG_UPDATE_MONITOR_NET_BYTES	= 3;
    static final int                MSG_ADD_DC_BLOCKED              = 4;
    static final int                MSG_ADD_SUSPICIOUS_REQ          = 5;
    static final int                MSG_ADD_APP_TRAFFIC_PROFILE     = 6;

	final StatisticService			service;

	public StatisticHandler(StatisticService agent, Looper looper, TaggedLogger logger) {
		super(looper, logger);
		this.service = agent;
	}

	@Override
	protected final void doHandle(Message msg) {
		switch (msg.what) {
		case MSG_SUBMIT_DB:
			service.submitLogs();
			long currentReportTime = TimeUtils.getHourStart(System.currentTimeMillis(), false);
			// Example: if the last report time is 10:00 and getHourStart returns 11:00, the
			// reports cover 10:00 to 11:00. A second message in the same hour finds no gap and
			// skips this block.
			if (currentReportTime > service.lastReportTime) {
                if (TaggedLogger.isInfoEnabled()) {
				    StatisticService.log.info("start generate hourly saving report from "+ new Date(service.lastReportTime)+" till "+new Date(currentReportTime));
                }
				TrafficReportStore.getInstance().storeHourlyReports(service.lastReportTime, currentReportTime);
				TrafficReportStore.getInstance().storeCategoryBytesReport(service.lastReportTime, currentReportTime);
				TrafficReportStore.getInstance().pruneOldData();

				long dayReportTime = TimeUtils.getDayStart(currentReportTime, false);
				// The daily summary runs only when the new hour falls on a later day than the last
				// report.
				if (dayReportTime > TimeUtils.getDayStart(service.lastReportTime, false)) {
					StatisticService.reportAppTimeSaved(dayReportTime);
				}

				// This is advanced after the stores, so the next message starts from the hour just
				// written.
				service.lastReportTime = currentReportTime;
			}

			// Callers must post a TrafficLog with this code; any other object fails this cast.
			TrafficLog trafficLog = (TrafficLog) msg.obj;
			DataControlMonitor.getInstance().onTrafficRecorded(trafficLog.fromBytes + trafficLog.toBytes, trafficLog.onIdle);
			break;
		case MSG_ADD_COOKIE_BLOCKED:
			TrafficReportStore.getInstance().storeAppRecord(((AppRecord) msg.obj));
			break;
		case MSG_UPDATE_MONITOR_NET_BYTES:
            // The object must be an Integer byte count, as notifyNetLog posts for mobile traffic.
            DataControlMonitor.getInstance().addDetailedTraffic(((Integer)msg.obj).intValue());
			break;
        case MSG_ADD_DC_BLOCKED:
            TrafficReportStore.getInstance().storeHostRecord(((HostRecord) msg.obj));
            break;
        case MSG_ADD_SUSPICIOUS_REQ:
            TrafficReportStore.getInstance().storeAppSummary(((SuspiciousReqLog) msg.obj));
            break;
        case MSG_ADD_APP_TRAFFIC_PROFILE:
            TrafficReportStore.getInstance().storeEventRecord(((EventRecord) msg.obj));
            break;
		default:
			throw new IllegalArgumentException("[doHandle] Unknown message what: " + msg.what);
		}

	}

	@Override
	protected final String describeWhat(int what) {
		switch (what) {
		case MSG_SUBMIT_DB:
			return "StatisticService_submitDB";
		case MSG_ADD_COOKIE_BLOCKED:
			return "StatisticService.addCookieBlocked";
		case MSG_UPDATE_MONITOR_NET_BYTES:
			return "StatisticService.updateMonitorNetBytes";
		case MSG_ADD_DC_BLOCKED:
            return "StatisticService.addDCBlocked";
		case MSG_ADD_SUSPICIOUS_REQ:
		    return "StatisticService.addSuspiciousReq";
		case MSG_ADD_APP_TRAFFIC_PROFILE:
		    return "StatisticService.updateAppTrafficProfile";
		default:
			throw new IllegalArgumentException("Unknown what: " + what);
		}
	}
}
