/*
 * Process-wide front end for the bound engine service. A single lazily created instance owns a
 * handler on its own thread that drives binding, while ManagerConnection fills the service and
 * connected fields from the binding callbacks. Nearly every public method first calls
 * ensureConnected, which throws and posts a reconnect check when unbound, then forwards to one
 * service call, so callers must expect an Exception while the bind is pending. getInstance()
 * without arguments returns null until getInstance(Context) has run once.
 */
package com.pelvitec.app;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.asimov.ocengine.IOCEngineService;
import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.asimov.ocengine.common.AppHostProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.AppProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppCookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItem;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.LocationConnectionResult;
import com.pelvitec.util.SystemUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Automatically binds to service and provides a friendly API for controlling
 * the Service.
 *
 */
public class ServiceApiManager {
    /**
     * Logger, used to record events of this class
     */
    private static final TaggedLogger LOG = TaggedLogger.getInstance(ServiceApiManager.class);

    /**
     * Volatile so the double-checked creation in getInstance(Context) publishes a fully built
     * object to other threads.
     */
    private static volatile ServiceApiManager instance = null;
    /**
     * Package-private so ServiceHandler and ManagerConnection can use these fields directly;
     * context comes from the first getInstance(Context) call, and contexts from later calls are
     * ignored.
     */
    Context context = null;
    /**
     * Created lazily by ServiceHandler on its first check and reused for every later bind.
     */
    ServiceConnection serviceConnection = null;
    /**
     * Written by ManagerConnection's callbacks and read from caller threads and the handler
     * thread, hence volatile.
     */
    volatile boolean connected = false;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    IOCEngineService service = null;
    Handler handler = null; // Checks the service connection

    private static Object lock = new Object();

    private ServiceApiManager(Context context) {
        super();
        this.context = context;

        // Each instance starts its own handler thread named SvcMgr; the singleton keeps this to
        // one per process.
        handler = new ServiceHandler(this, SystemUtils.startHandlerThread("SvcMgr").getLooper());
    }

    /**
     * Returns null until getInstance(Context) has run, and in processes that never call it.
     */
    public static ServiceApiManager getInstance() {
        return instance;
    }

    /**
     * The unsynchronized read is cheap once the instance is set; the second check inside lock
     * stops two racing callers from each building a manager and handler thread.
     */
    public static ServiceApiManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Create the instance
                    instance = new ServiceApiManager(context);
                }
            }
        }
        return instance;
    }

    // Wait for connection
    public void waitForConnection() {
        // Polls every 2 s; once the counter passes 10 (after 11 sleeps, about 22 s) it logs a
        // warning and restarts the count, so the wait never gives up on its own.
        int counter = 0;
        // connected is set by onServiceConnected, which Android delivers on the main thread, so
        // calling this on the main thread would block forever.
        while (connected == false) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and returns while possibly still unconnected, so
                // callers must check isConnected afterwards.
                Thread.currentThread().interrupt();
                return;
            }
            counter++;
            if (counter > 10) {
                counter = 0; // Reset
                LOG.warn("ServiceAPIManager is not connected for 20s");
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    private void ensureConnected() throws Exception {
        if (isConnected() == false) {
            // Queues a recheck in 2 s so that a later retry may find the bind completed;
            // ServiceHandler drops duplicate queued checks.
            scheduleCheck(2000L);
            throw new Exception("Service not connected. Please retry in a few seconds.");
        }
    }

    public void scheduleCheck(long delayMillis) {
        // Message code 1 is the only one ServiceHandler acts on; each post schedules another bind
        // attempt.
        handler.sendEmptyMessageDelayed(1, delayMillis);
    }

    /**
     * Every public method from here to the end except reportAppEvent follows this pattern:
     * ensureConnected, then one service call whose exceptions reach the caller unchanged.
     */
    public LocationConnectionResult getConnectionResult() throws Exception {
        ensureConnected();
        return service.getLocationResult();
    }

    public void applyAdConfig(AdCfg adCfg) throws Exception {
        ensureConnected();
        service.setAdConfig(adCfg);
    }

    public boolean isSafeBrowsingEnabled() throws Exception {
        ensureConnected();
        return service.isSafeBrowsingEnabled();
    }

    public boolean isBackgroundDataRestricted() throws Exception {
        ensureConnected();
        return service.isBackgroundDataRestricted();
    }

    public List<AppProfileInfo> getAppProfiles() throws Exception {
        ensureConnected();
        return service.getAppProfiles();
    }

    public List<DataCondition> getActiveConditions() throws Exception {
        ensureConnected();
        LOG.debug("getActiveConditions() called to Core");
        return service.getConditions();
    }

    public List<BlockDataInfo> getBlockedData() throws Exception {
        ensureConnected();
        // Always queries with the fixed arguments 1000L and 5; callers cannot change them.
        return service.queryBlockedData(1000L, 5);
    }

    public List<DataCategory> getBlockedCategories() throws Exception {
        ensureConnected();
        LOG.debug("getBlockedCategories() called to Core");
        return service.getCategories();
    }

    public DomainSSLInfo[] getDomainSSLInfos(AppOptInfo optInfo) throws Exception {
        ensureConnected();
        LOG.debug("getDomainSSLInfo() called to Core");

        return (optInfo != null) ? service.getSslInfo() : service.getSslInfo();
    }

    public void setSafeBrowsingEnabled(boolean bulk) throws Exception {
        ensureConnected();
        service.setSafeBrowsingEnabled(bulk);
    }

    public boolean isTypeActive(TYPE type) throws Exception {
        ensureConnected();
        // Profiling asks the service's isProfilingEnabled. Other types use
        // isSafeBrowsingEnabled() on this class, which calls the service's isSafeBrowsingEnabled.
        return (type == TYPE.Profiling) ? service.isProfilingEnabled() : this.isSafeBrowsingEnabled();
    }

    public void restoreRestrictions() throws Exception {
        ensureConnected();
        LOG.debug("restoreResctrictions() called to Core");
        service.restoreRestrictions();
    }

    public void resetApps(TYPE type) throws Exception {
        ensureConnected();
        service.resetApps(type);
    }

    public void setDomainSslMode(String key, int value) throws Exception {
        ensureConnected();
        LOG.debug("getDomainSSLInfo() called to Core");
        service.setDomainSslMode(key, value);
    }

    public boolean isConditionActive(DataCondition condition) throws Exception {
        ensureConnected();
        return service.checkCondition(condition);
    }

    public void setSslInterceptEnabled(boolean enable) throws Exception {
        ensureConnected();
        service.setSslInterceptEnabled(enable);
    }

    public int openVpnTunnel() throws Exception {
        ensureConnected();
        return service.openVpnTunnel();
    }
    /**
     * Pauses the active restrictions.
     */
    public void pauseRestrictions() throws Exception {
        ensureConnected();
        LOG.debug("pauseRestrictions() called to Core");
        // Starts a pause with the fixed value 30; getRemainingMinutesOfPause reports what is left
        // of it.
        service.startPause(30);
    }

    /**
     * Resumes the paused restrictions.
     */
    public void resumeRestrictions() throws Exception {
        ensureConnected();
        LOG.debug("resumeRestrictions() called to Core");
        service.cancelPause();
    }

    /**
     * Subscribes a listener for the given type in the service.
     */
    public void addListener(TYPE type, AppListener listener) throws Exception {
        ensureConnected();
        service.addAppListener(type, listener);
    }

    /**
     * @return The intent provided by the service.
     */
    public Intent getCaInstallIntent() throws Exception {
        ensureConnected();
        return service.getCaInstallIntent();
    }

    /**
     * Checks whether mobile data stays on while blocking all is enabled.
     *
     * @throws Exception when the service is not connected.
     */
    public boolean isMobileDataOnWhenAllBlockEnabled() throws Exception {
        ensureConnected();
        LOG.debug("isMobileDataOnWhenAllBlockEnabled() called to Core");
        return service.isMobileDataOnWhenAllBlockEnabled();
    }

    /**
     * @return remaining minutes of paused restrictions.
     */
    public int getRemainingMinutesOfPause() throws Exception {
        ensureConnected();
        LOG.debug("getRemainingMinutesOfPause() called to Core");
        return service.getRemainingPauseMinutes();
    }

    public int removeBypassApp(String key) throws Exception {
        ensureConnected();
        return service.removeBypassApp(key);
    }

    public void applyLimit(int limit) throws Exception {
        ensureConnected();
        service.applyLimit(limit);
    }

    public void setTypeEnabled(TYPE type, boolean swit) throws Exception {
        ensureConnected();
        if (type == TYPE.Profiling) {
            service.setProfilingEnabled(swit);
        } else {
            // Types other than Profiling go through setSafeBrowsingEnabled, which calls the service's.
            this.setSafeBrowsingEnabled(swit);
        }
    }

    /**
     * count and minutes pass through without a range check here, so any limits are the service's.
     */
    public List<HexagonQoeSummary> getQoeSummaries(int count, int minutes) throws Exception {
        ensureConnected();
        return service.queryQoeSummary(count, minutes);
    }

    public AdCfg getAdConfig(String tag) throws Exception {
        ensureConnected();
        return service.getAdConfig(tag);
    }

    /**
     * since and until are not checked or ordered here, so any range rule is the service's.
     */
    public List<AppADInfo> getAdInfos(long since, long until) throws Exception {
        ensureConnected();
        return service.queryAdInfo(since, until);
    }

    public List<CategoryTrafficInfo> getTrafficInfos(int since) throws Exception {
        ensureConnected();
        return service.getCategoryTraffic(since);
    }

    public int getCategoryConditionMask(DataCategory category) throws Exception {
        ensureConnected();
        return service.getCategoryConditionMask(category);
    }

    public List<AppOptInfo> getOptInfos(DomainSSLInfo info) throws Exception {
        ensureConnected();
        return (info == null) ? service.getOptInfos() : service.getOptInfos();
    }

    public List<AppTimeSavedDetail> getTimeSavedDaily(long since, long until, String tag) throws Exception {
        ensureConnected();
        return service.queryTimeSavedDaily(since, until, tag);
    }

    public Map<String, Integer> getAdBlockedCounts(long since, long until) throws Exception {
        ensureConnected();
        // The result is a new HashMap, so key order from the service is not kept.
        Map<String, Integer> ret = new HashMap<String, Integer>();
        Map<String, String> entries = service.queryAdBlockedCounts(since, until);
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // Each string count is parsed, so "12" becomes 12; a non-numeric value throws
            // NumberFormatException, and a null map from the service fails at the loop.
            ret.put(entry.getKey(), Integer.valueOf(entry.getValue()));
        }
        return ret;
    }

    public int addBypassApp(String key) throws Exception {
        ensureConnected();
        return service.addBypassApp(key);
    }

    public List<AppCookieBlockedInfo> getCookieBlockedInfo(long since, long until) throws Exception {
        ensureConnected();
        return service.queryCookieBlocked(since, until);
    }

    public List<AppTimeSavedDetail> getTimeSavedHourly(long since, long until, String tag) throws Exception {
        ensureConnected();
        return service.queryTimeSavedHourly(since, until, tag);
    }

    public long getTodayUsed() throws Exception {
        ensureConnected();
        return service.getTodayUsed();
    }

    public int getLowThresholdPercent() throws Exception {
        ensureConnected();
        return service.getLowThreshold();
    }

    public void connectGooglePlay() throws Exception {
        ensureConnected();
        service.connectGooglePlay();
    }

    public Map getDeviceInfo() throws Exception {
        ensureConnected();
        return service.getDeviceInfo();
    }

    public long getDailyLimit() throws Exception {
        ensureConnected();
        return service.getDailyLimit();
    }

    public int getAdBlockMode() throws Exception {
        ensureConnected();
        return service.getAdBlockMode();
    }

    public Location getLocation() throws Exception {
        ensureConnected();
        return service.getLastLocation();
    }

    public int getOptimizationState() throws Exception {
        ensureConnected();
        return service.getOptimizationState();
    }

    public void setLowThreshold(int level) throws Exception {
        ensureConnected();
        service.setLowThreshold(level);
    }

    public List<App> getApps(TYPE type) throws Exception {
        ensureConnected();
        return service.getAppsByType(type);
    }

    public int getHighThresholdPercent() throws Exception {
        ensureConnected();
        return service.getHighThreshold();
    }

    public void decideNewItem(TYPE type, int screenType, int limit, boolean encoded, boolean preset) throws Exception {
        ensureConnected();
        service.decideNewItem(type, screenType, limit, encoded, preset);
    }

    public void setBillingDate(int timeout) throws Exception {
        ensureConnected();
        service.setBillingDay(timeout);
    }

    public boolean isTrackingEnabled() throws Exception {
        ensureConnected();
        // Returns true whenever the connection check passes; the service is not asked.
        return true;
    }

    public void reportAppEvent(String key, String value) {
        // Unlike the other wrappers this never throws: while unbound it logs, queues a recheck in
        // 2 s and drops the event.
        if (connected == false) {
            if (TaggedLogger.isErrorEnabled()) {
                LOG.error("Can't reportAppEvent because Service Connection established!");
            }
            scheduleCheck(2000L);
        } else {
            try {
                service.reportAppEvent(key, value);
            } catch (RemoteException e) {
                LOG.error(e.getMessage());
            }
        }
    }

    public void setPlanOffset(long delayMs) throws Exception {
        ensureConnected();
        service.setPlanOffset(delayMs);
    }

    public void setBlockAllCookies(boolean swit) throws Exception {
        ensureConnected();
        service.setBlockAllCookies(swit);
    }

    public void setCategoryLimit(DataCategory category, int value) throws Exception {
        ensureConnected();
        service.setCategoryLimit(category, value);
    }

    public void setCondition(DataCondition cond, Boolean active) throws Exception {
        ensureConnected();
        // active is unboxed, so passing null throws NullPointerException before the service is
        // called.
        service.setCondition(cond, active.booleanValue());
    }

    public void setHighThreshold(int priority) throws Exception {
        ensureConnected();
        service.setHighThreshold(priority);
    }

    public void setShowNotifications(boolean active) throws Exception {
        ensureConnected();
        service.setShowNotifications(active);
    }

    public List<AppHostProfileInfo> getHostProfiles(int id) throws Exception {
        ensureConnected();
        return service.getHostProfiles(id);
    }

    public void setMonthlyLimit(long timeout) throws Exception {
        ensureConnected();
        service.setMonthlyLimit(timeout);
    }

    public Bundle getCellInfoBundle() throws Exception {
        ensureConnected();
        return service.getCellInfoBundle();
    }

    public boolean isBlockAllCookiesEnabled() throws Exception {
        ensureConnected();
        return service.isBlockAllCookiesEnabled();
    }

    public void setRootCaStatus(boolean detect) throws Exception {
        ensureConnected();
        service.setRootCaStatus(detect);
    }

    public void setMode(int mode) throws Exception {
        ensureConnected();
        service.setMode(mode);
    }

    public boolean isSslInterceptEnabled() throws Exception {
        ensureConnected();
        return service.isSslInterceptEnabled();
    }

    public long getMonthlyLimit() throws Exception {
        ensureConnected();
        return service.getMonthlyLimit();
    }

    public void setSuspiciousPolicy(String key, int value) throws Exception {
        ensureConnected();
        service.setSuspiciousPolicy(key, value);
    }

    public NewItem takeNewItem(TYPE type, int id) throws Exception {
        ensureConnected();
        return service.takeNewItem(type, id);
    }

    public void applyApp(TYPE type, App app) throws Exception {
        ensureConnected();
        service.setAppForType(type, app);
    }
}
