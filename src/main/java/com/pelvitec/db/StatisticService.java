/*
 * Collects network, traffic and power event records from callers, buffers them, and writes them to
 * the statistics store on a handler thread. The notify methods fill three concurrent queues. Each
 * notifyTrafficLog then posts a submit message, whose handler drains all three queues in one batch
 * and moves report generation forward by the hour. Blocked-request and profile records skip the
 * queues and are posted straight to the handler. IdleTracker state stamps each net and event
 * record with the idle states current when it arrived.
 */
package com.pelvitec.db;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.telemetry.LifecycleEvent;
import com.pelvitec.telemetry.ReportCategory;
import com.pelvitec.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StatisticService {
	static final TaggedLogger	log	= TaggedLogger.getInstance(StatisticService.class);

    private static StatisticService instance = null;

    /**
     * Uid of the com.google.android.gsf package, or -1 when that package is not installed;
     * notifyNetLog relabels records from this uid.
     */
    private int gsfUid = -1;

	/**
	 * These queues are filled from caller threads and drained by submitLogs on the handler thread;
	 * ConcurrentLinkedQueue lets both sides work without locks.
	 */
	private Queue<ProfileRecord>	netLogQueue;
	private Queue<TrafficLog>	trafficLogQueue;
	private Queue<PowerEvent>	eventLogQueue;
	private StatisticHandler	handler;

	private IdleTracker		idleTracker;

	/**
	 * Start of the last hour reported. The handler reads and advances it, and the constructor and
	 * reset set it from updateHourlyReports.
	 */
	long					lastReportTime;

	/**
	 * Creates the service on the first call. The constructor starts a thread and touches the
	 * database, so the first call is the costly one.
	 */
	public static StatisticService getInstance()
	{
        if (instance == null) {
            instance = new StatisticService();
        }
        return instance;
	}

    static void reportAppTimeSaved(long reportTime) {
        // The window is the 24 hours ending at reportTime, so a reportTime at a day start covers
        // the previous day. Each app's line reads used/saved minutes, for example 30/12.
        long startTime = reportTime - 24 * 60 * 60 * 1000L;
        List<AppTimeSavedDetail> savedDetails = TrafficReportStore.getInstance().getOptimizationDaily(startTime, reportTime, null);
        for (AppTimeSavedDetail detail : savedDetails) {
            OCEngine.reportZ7ServiceLog(System.currentTimeMillis(), ReportCategory.OPTIMIZATION.getCode(),
                LifecycleEvent.BATTERY.getCode(), detail.packageName, detail.usedMinutes + "/" + detail.savedMinutes);
        }
    }

	public StatisticService() {
		// initialize members
		idleTracker = new IdleTracker();
		netLogQueue = new ConcurrentLinkedQueue<ProfileRecord>();
		trafficLogQueue = new ConcurrentLinkedQueue<TrafficLog>();
		eventLogQueue = new ConcurrentLinkedQueue<PowerEvent>();

		// The handler thread must exist before any notify call posts a message, so it is started
		// here, after the queues it drains.
		HandlerThread thread = SystemUtils.startHandlerThread("StatisticService");
		handler = new StatisticHandler(this, thread.getLooper(), log);

		lastReportTime = TrafficReportStore.getInstance().updateHourlyReports(System.currentTimeMillis());

		TrafficReportStore.getInstance().recordPowerDown();
		DataControlMonitor.getInstance();

		PackageManager pm = AppContext.appContext.getPackageManager();
        try {
            String gsf_package = "com.google.android.gsf";

            gsfUid = pm.getApplicationInfo(gsf_package, PackageManager.GET_ACTIVITIES).uid;
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("get GSF uid is:" + gsfUid);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // When the package is missing, gsfUid stays -1, which notifyNetLog treats as no match.
            e.printStackTrace();
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("The GSF app didn't installed" + gsfUid);
            }
            gsfUid = -1;
        }
	}

    /**
     * For each installed package named com.skype.raider or com.kakao.talk, queues a net log with 1
     * byte in each direction, marked ANALYSIS and NOT_AWARE, on mobile without roaming. Each such
     * record also posts a 2-byte update to the monitor.
     */
    private void buildFakeTrafficOnIdle() {
        // check install app
        PackageManager pm = AppContext.appContext.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo pkg : packages) {
            if (pkg.packageName != null && pkg.packageName.equals("com.skype.raider")) {
                if (TaggedLogger.isDebugEnabled()) {
                    log.debug("build faked traffic on Idle for:" + "com.skype.raider");
                }
                notifyNetLog(System.currentTimeMillis(), System.currentTimeMillis()+1, 1, 1, 1, 1, "com.skype.raider", pkg.applicationInfo.uid, MessageType.ANALYSIS.ordinal(), TriggerReason.NOT_AWARE.ordinal(), null, 0, true, false);
            } else if (pkg.packageName != null && pkg.packageName.equals("com.kakao.talk")) {
                if (TaggedLogger.isDebugEnabled()) {
                    log.debug("build faked traffic on Idle for:" + "com.kakao.talk");
                }
                notifyNetLog(System.currentTimeMillis(), System.currentTimeMillis()+1, 1, 1, 1, 1, "com.kakao.talk", pkg.applicationInfo.uid, MessageType.ANALYSIS.ordinal(), TriggerReason.NOT_AWARE.ordinal(), null, 0, true, false);
            }
        }
    }

	public final void addDcBlocked(int appId, String appName, String host, int dataCategory) {
		HostRecord rec = new HostRecord();
		rec.timestamp = System.currentTimeMillis();
		// EventStore stores networkType as app_id, host as app_name, address as host and port as
		// data_category
		rec.networkType = appId;
		rec.host = appName;
		rec.address = host;
		rec.port = dataCategory;
		// The record is stored through storeHostRecord on the handler thread.
		handler.obtainMessageWithObject(StatisticHandler.MSG_ADD_DC_BLOCKED, rec).sendToTarget();
	}
    /**
     * The arguments go in order into appId, appName, host, dataCategory and filter, so categoryId
     * lands in appId and count lands in dataCategory.
     */
    public final void addSuspiciousReq(int categoryId, String appName, String hostname, int count, String match) {
        SuspiciousReqLog rec = new SuspiciousReqLog();
        rec.timestamp = System.currentTimeMillis();
        rec.appId = categoryId;
        rec.appName = appName;
        rec.host = hostname;
        rec.dataCategory = count;
        rec.filter = match;
        handler.obtainMessageWithObject(StatisticHandler.MSG_ADD_SUSPICIOUS_REQ, rec).sendToTarget();
    }

    /**
     * protocol selects the stored type: 5 gives 1, 6 gives 2, and anything else gives 0.
     * port is stored as given.
     */
    public final void addAppTrafficProfile(int appId, String appName, String host, int dataCategory, short port,
        short protocol, int bytes) {
        EventRecord rec = new EventRecord();
        rec.timestamp = System.currentTimeMillis();
        // EventStore stores networkType as app_id, port as data_category, flagA as protocols,
        // flagB as the port and duration as bytes
        rec.networkType = appId;
        rec.packageName = appName;
        rec.hostName = host;
        rec.port = dataCategory;
        int type = 0;
        switch (protocol) {
        case 5:
            type = 1;
            break;
        case 6:
            type = 2;
            break;
        default:
            // do nothing
            break;
        }
        rec.flagA = (short)type;
        rec.flagB = port;
        rec.duration = bytes;

        handler.obtainMessageWithObject(StatisticHandler.MSG_ADD_APP_TRAFFIC_PROFILE, rec).sendToTarget();
    }

	public final void addCookieBlocked(int appId, String appName, String host, String domain, String match) {
		AppRecord rec = new AppRecord();
		rec.timestamp = System.currentTimeMillis();
		// EventStore stores networkType as app_id, packageName as app_name, appName as host,
		// category as domain and detail as match
		rec.networkType = appId;
		rec.packageName = appName;
		rec.appName = host;
		rec.category = domain;
		rec.detail = match;
		handler.obtainMessageWithObject(StatisticHandler.MSG_ADD_COOKIE_BLOCKED, rec).sendToTarget();
	}

	/**
	 * Events that do not change the tracker, such as a repeated status or an unsupported type, are
	 * dropped. Example: type 2 reported true twice queues only the first; type 99 with false
	 * queues an event with both idle states OFF.
	 */
	public final void notifyEventLog(long time, int type, boolean status) {
		PowerEvent eventlog;

		eventlog = new PowerEvent();
		eventlog.timestamp = time;
		eventlog.event = type;
		eventlog.status = status ? 1 : 0;
		if (TaggedLogger.isDebugEnabled()) {
			log.debug("notifyEventLog: " + time + "," + type + "," + status);
		}

		boolean updated = idleTracker.updateIdleStatus(type, status);

		if (updated == false) {
			return;
		}
		eventlog.idle = idleTracker.getIdleStatus();
		eventlog.connIdle = idleTracker.getConnIdleStatus();
		eventLogQueue.offer(eventlog);
	}

	public final void notifyNetLog(long timeStart, long timeStop, int tx, int rx, int txnet, int rxnet, String name,
		int uid, int type, int action, String adFilter, int dataCategory, boolean isMobile, boolean isRoaming) {
        ProfileRecord recTx = new ProfileRecord();
        
        // Records from the GSF uid are renamed to that package, whatever name the caller passed.
        if (-1 != gsfUid && gsfUid == uid) {
            log.debug("Set GSF package name for " + name);
            name = "com.google.android.gsf";
        }

        recTx.startTime = timeStart;
        recTx.endTime = timeStop;
        recTx.fromAppBytes = tx;
        recTx.toAppBytes = rx;
        recTx.fromNetworkBytes = txnet;
        recTx.toNetworkBytes = rxnet;
        recTx.appName = name;
        recTx.appId = uid;
        recTx.operation = type;
        recTx.radioAwareness = action;
        recTx.adFilter = adFilter;
        recTx.dataCategory = dataCategory;
        // Idle states are read at call time, not when the record is later stored.
        recTx.connIdle = idleTracker.getConnIdleStatus();
        recTx.idle = idleTracker.getIdleStatus();
        // isRoaming only counts on mobile: mobile with roaming gives ROAMING, mobile alone gives
        // MOBILE, and any non-mobile record gives WIFI.
        if (isMobile) {
            if (isRoaming) {
                recTx.networkStatus = NetworkType.ROAMING.ordinal();
            } else {
                recTx.networkStatus = NetworkType.MOBILE.ordinal();
            }
        } else {
            recTx.networkStatus = NetworkType.WIFI.ordinal();
        }

		if (TaggedLogger.isInfoEnabled()) {
			log.info("[StatisticService]notifyNetLog:(" + timeStart + "," + timeStop + "," + tx + "," + rx + "," + txnet + "," + rxnet + ","
				+ name + "," + uid + "," + type + "," + action + "," + recTx.connIdle + "," + recTx.idle + "," + adFilter +
				"," + dataCategory + "," + isMobile + "," + isRoaming + ")");
		}

		netLogQueue.offer(recTx);
        // Only mobile exchanges with bytes on the network feed the monitor; for example, txnet 100
        // and rxnet 400 post 500.
        if (isMobile) {
            final int mobileBytes = txnet + rxnet;
            if (mobileBytes > 0) {
                handler.obtainMessageWithObject(StatisticHandler.MSG_UPDATE_MONITOR_NET_BYTES, new Integer(mobileBytes)).sendToTarget();
            }
        }
	}

	/**
	 * Queues the sample, adds idle-time records when both the tracker and the sample say idle, and
	 * then posts the submit message last so that its drain picks up everything queued here.
	 */
	public final void notifyTrafficLog(long timestamp, long tx, long rx, boolean isIdle) {
		TrafficLog log = new TrafficLog();
		log.timestamp = timestamp;
		log.fromBytes = tx;
		log.toBytes = rx;
		log.onIdle = isIdle;

		if (TaggedLogger.isInfoEnabled()) {
			StatisticService.log.info("[StatisticService]notifyTrafficLog:(" + timestamp + "," + tx + "," + rx + "," + isIdle + ")");
		}

		trafficLogQueue.offer(log);
        if (idleTracker != null) {
            TriState deviceUp = idleTracker.getIdleStatus();
            if (TriState.ON == deviceUp && isIdle) {
                buildFakeTrafficOnIdle();
            }
        }
		// The TrafficLog also rides on the message, because the handler passes its byte total to
		// DataControlMonitor.
		handler.obtainMessageWithObject(StatisticHandler.MSG_SUBMIT_DB, log).sendToTarget();
	}

	/**
	 * Clears pending records and restarts idle tracking with every input UNKNOWN; messages already
	 * posted still run against the cleared queues.
	 */
	public final void reset() {
		netLogQueue.clear();
		trafficLogQueue.clear();
		eventLogQueue.clear();
		idleTracker = new IdleTracker();
		lastReportTime = TrafficReportStore.getInstance().updateHourlyReports(System.currentTimeMillis());
	}

	/**
	 * Each queue is polled until it is empty, so records offered while draining may land in this
	 * batch or the next. Nothing is stored when all three queues are empty.
	 */
	public final void submitLogs() {
		List<ProfileRecord> recordsNetLog = new ArrayList<ProfileRecord>();
		ProfileRecord netLog;
		while ((netLog = netLogQueue.poll()) != null) {
			recordsNetLog.add(netLog);
		}

		List<TrafficLog> recordsTrafficLog = new ArrayList<TrafficLog>();
		TrafficLog trafficLog;
		while ((trafficLog = trafficLogQueue.poll()) != null) {
			recordsTrafficLog.add(trafficLog);
		}

		List<PowerEvent> recordsEventLog = new ArrayList<PowerEvent>();
		PowerEvent eventlog;
		while ((eventlog = eventLogQueue.poll()) != null) {
			recordsEventLog.add(eventlog);
		}
		if (!recordsNetLog.isEmpty() || !recordsTrafficLog.isEmpty() || !recordsEventLog.isEmpty()) {
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("submit logs into database totally:"
					+ (recordsNetLog.size() + recordsTrafficLog.size() + recordsEventLog.size()));
			}
			TrafficReportStore.getInstance().storeProfiles(recordsNetLog, recordsTrafficLog, recordsEventLog);
		}
	}
}
