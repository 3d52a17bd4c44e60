// Stand-in for the native engine liboc_engine (with pcre/pcrecpp), which can't be had: a Robolectric shadow of OCEngine's natives.
package com.pelvitec.asimov.ocengine;

import android.os.Parcel;

import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.telemetry.PackageChange;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps in memory what the Java side stores in the engine, answers its queries from that state
 * and calls back where the engine would. Events, reports and control calls are only recorded in
 * {@link #calls}, one "name(args)" entry per call, in call order.
 */
@Implements(OCEngine.class)
public class ShadowOCEngine {
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    /** Apps per TYPE ordinal, by app name. */
    public static final Map<Integer, Map<String, App>> apps = new HashMap<Integer, Map<String, App>>();
    public static final Map<String, AdCfg> ads = new LinkedHashMap<String, AdCfg>();
    public static int adBlockMode;
    public static final Set<String> bypassApps = new LinkedHashSet<String>();
    /** The apps the configuration names for optimization and for SSL pinning (the deltas themselves are kept unparsed). */
    public static final Set<String> configOptApps = new LinkedHashSet<String>();
    public static final Set<String> configSslApps = new LinkedHashSet<String>();
    public static final Map<String, Integer> domainSslModes = new LinkedHashMap<String, Integer>();
    /** Suspicious cookie name to its policy. */
    public static final Map<String, Integer> suspiciousPolicies = new LinkedHashMap<String, Integer>();
    /** Data-block config per app name. */
    public static final Map<String, Integer> appDcBlockConfigs = new HashMap<String, Integer>();
    /** Installed CA id to whether it is a root CA. */
    public static final Map<String, Boolean> installedCAs = new LinkedHashMap<String, Boolean>();
    /** Installed packages from initPackageManager/updatePackageManager, name to uid. */
    public static final Map<String, Integer> packages = new LinkedHashMap<String, Integer>();
    /** Configuration deltas in arrival order; entry i came with stream id configDeltaIds.get(i). */
    public static final List<byte[]> configDeltas = new ArrayList<byte[]>();
    public static final List<Integer> configDeltaIds = new ArrayList<Integer>();
    public static final List<byte[]> configSchemas = new ArrayList<byte[]>();
    public static final List<int[]> removedSchemas = new ArrayList<int[]>();
    /** Cache files named for subscriptions, by subscription id. */
    public static final Map<Integer, String> cacheFiles = new HashMap<Integer, String>();
    /** The AES key and IV that the server encrypted cached content with (null: it is plain). */
    public static byte[] cacheKey, cacheIv;
    public static String z7Token;
    public static String z7TpId;
    public static long z7TpIdTime;
    public static Boolean rootCaStatus;
    public static boolean blockAllData;
    public static boolean started;
    /** The id of the engine's VPN dispatcher, which asks for the tun once the engine is initialized. */
    public static final long VPN_DISPATCHER_ID = 1;
    public static long tunId;
    public static int tunFd = -1;

    private static void record(String name, Object... args) {
        String a = Arrays.deepToString(args);
        calls.add(name + "(" + a.substring(1, a.length() - 1) + ")");
    }

    private static Map<String, App> appsOf(int type) {
        Map<String, App> m = apps.get(type);
        if (m == null) {
            m = new LinkedHashMap<String, App>();
            apps.put(type, m);
        }
        return m;
    }

    @Resetter
    public static synchronized void reset() {
        calls.clear();
        apps.clear();
        ads.clear();
        adBlockMode = 0;
        bypassApps.clear();
        configOptApps.clear();
        configSslApps.clear();
        domainSslModes.clear();
        suspiciousPolicies.clear();
        appDcBlockConfigs.clear();
        installedCAs.clear();
        packages.clear();
        configDeltas.clear();
        configDeltaIds.clear();
        configSchemas.clear();
        removedSchemas.clear();
        cacheFiles.clear();
        cacheKey = cacheIv = null;
        z7Token = null;
        z7TpId = null;
        z7TpIdTime = 0;
        rootCaStatus = null;
        blockAllData = false;
        started = false;
        tunId = 0;
        tunFd = -1;
    }

    // Lifecycle / engine control

    /** Starts at once and reports the start complete to the Java side before answering true. */
    @Implementation
    protected static boolean startOCEngine(String profileName, long useTun, String deviceId, String imei, String imsi, long firstInstallTime) {
        record("startOCEngine", profileName, useTun, deviceId, imei, imsi, firstInstallTime);
        started = true;
        ReflectionHelpers.callStaticMethod(OCEngine.class, "nativeEngineStartComplete");
        return true;
    }

    @Implementation
    protected static void terminateOCEngine() {
        record("terminateOCEngine");
        started = false;
    }

    @Implementation
    protected static void terminateAll() {
        record("terminateAll");
        started = false;
    }

    /** Once the Java side is initialized, the VPN dispatcher asks for its tun. */
    @Implementation
    protected static void onInit() {
        record("onInit");
        OCEngine.openVPNTun(VPN_DISPATCHER_ID, false);
    }

    @Implementation
    protected static void onWakeUp() {
        record("onWakeUp");
    }

    @Implementation
    protected static void clientUpgraded() {
        record("clientUpgraded");
    }

    @Implementation
    protected static void notifyOcdUpgraded() {
        record("notifyOcdUpgraded");
    }

    @Implementation
    protected static void savePid() {
        record("savePid");
    }

    @Implementation
    protected static void removePid() {
        record("removePid");
    }

    @Implementation
    protected static void SetOCEngineLatestRestartReason(int reason) {
        record("SetOCEngineLatestRestartReason", reason);
    }

    @Implementation
    protected static void SetOCEngineNormalStop(boolean normal) {
        record("SetOCEngineNormalStop", normal);
    }

    @Implementation
    protected static void userEnableOC() {
        record("userEnableOC");
    }

    @Implementation
    protected static void userDisableOC() {
        record("userDisableOC");
    }

    @Implementation
    protected static void updateDebugDataSettings(int maxWebLogNum, int maxSystemLogNum) {
        record("updateDebugDataSettings", maxWebLogNum, maxSystemLogNum);
    }

    @Implementation
    protected static void restartOCController() {
        record("restartOCController");
    }

    /** There is no OC1 engine beside this one. */
    @Implementation
    protected static boolean isOC1UP() {
        return false;
    }

    @Implementation
    protected static synchronized int initPackageManager(Object[] arr0, Object[] arr1, int[] arr2,
                                                         int[] arr00, long[] arr01, int[] arrvc, Object[] arrvn, int[] arrjb) {
        record("initPackageManager", arr0.length);
        packages.clear();
        for (int i = 0; i < arr0.length; i++) {
            packages.put((String) arr0[i], arr2[i]);
        }
        return 0;
    }

    @Implementation
    protected static synchronized void updatePackageManager(String name, String label, int uid, int isSharedUid,
                                                            long lastUpdateTime, int versionCode, String versionName, int hasJobScheduler, int action) {
        record("updatePackageManager", name, uid, action);
        if (action == PackageChange.REMOVED.ordinal()) {
            packages.remove(name);
        } else {
            packages.put(name, uid);
        }
    }

    // Device / network state

    @Implementation
    protected static void connectionStateChanged(int type, int subtype, boolean roaming, int state,
                                                 boolean available, boolean failover) {
        record("connectionStateChanged", type, subtype, roaming, state, available, failover);
    }

    @Implementation
    protected static void connectionStateMobile(Object[] stations, int mcc, int mnc, int carrier, int nbSize) {
        record("connectionStateMobile", stations, mcc, mnc, carrier, nbSize);
    }

    @Implementation
    protected static void connectionStateWifi(String localIp, String gw, String ssid) {
        record("connectionStateWifi", localIp, gw, ssid);
    }

    @Implementation
    protected static void connectionStateWimax(String localIp) {
        record("connectionStateWimax", localIp);
    }

    @Implementation
    protected static void activeNetworkChanged(
            String carrier, String hardwareId, String mac, String ssid,
            String macAddress, int ip, int linkSpeed, boolean connected) {
        record("activeNetworkChanged", carrier, hardwareId, mac, ssid, macAddress, ip, linkSpeed, connected);
    }

    @Implementation
    protected static int onDataConnectionStateChanged(long timestamp, long electricity, int serviceState, int radioFailCause) {
        record("onDataConnectionStateChanged", timestamp, electricity, serviceState, radioFailCause);
        return 0;
    }

    @Implementation
    protected static int onDataActivityStateChanged(long timestamp, long electricity, int activityType) {
        record("onDataActivityStateChanged", timestamp, electricity, activityType);
        return 0;
    }

    @Implementation
    protected static int onServiceStateChanged(long timestamp, long electricity, int serviceState) {
        record("onServiceStateChanged", timestamp, electricity, serviceState);
        return 0;
    }

    @Implementation
    protected static int batteryStateChanged(int temp, boolean charging) {
        record("batteryStateChanged", temp, charging);
        return 0;
    }

    @Implementation
    protected static int screenStateChanged(boolean screenOn) {
        record("screenStateChanged", screenOn);
        return 0;
    }

    @Implementation
    protected static int gpsStateChanged(String locationProvider) {
        record("gpsStateChanged", locationProvider);
        return 0;
    }

    @Implementation
    protected static void onMediaStateChanged(boolean isOn) {
        record("onMediaStateChanged", isOn);
    }

    // VPN / tun / failover

    /** No packet engine exists in Java, so the tun is only held. */
    @Implementation
    protected static void onVPNTunOpened(long tunId, int fd) {
        record("onVPNTunOpened", tunId, fd);
        ShadowOCEngine.tunId = tunId;
        tunFd = fd;
    }

    /**
     * Moves the traffic off the tun and tells the Java side it is done with it, from its own thread
     * once the caller waits for that (as the VPN service's close does).
     */
    @Implementation
    protected static void startVPNDisabledFailover(long delay) {
        record("startVPNDisabledFailover", delay);
        final Thread caller = Thread.currentThread();
        Thread t = new Thread(() -> {
            for (int i = 0; i < 500 && caller.getState() != Thread.State.TIMED_WAITING; i++) {
                try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            }
            OCEngine.shutdownVPNTunCallback();
        });
        t.setDaemon(true);
        t.start();
    }

    @Implementation
    protected static void stopVPNDisabledFailover() {
        record("stopVPNDisabledFailover");
    }

    @Implementation
    protected static void startMobileNetworksFailover() {
        record("startMobileNetworksFailover");
    }

    @Implementation
    protected static boolean have_ipv4() {
        return true;
    }

    @Implementation
    protected static boolean have_ipv6() {
        return false;
    }

    /** Null when the property is unset. */
    @Implementation
    protected static String get_system_prop(String prop) {
        String value = ReflectionHelpers.callStaticMethod(ShadowOCEngine.class.getClassLoader(),
                "android.os.SystemProperties", "get", ReflectionHelpers.ClassParameter.from(String.class, prop));
        return value == null || value.isEmpty() ? null : value;
    }

    // Profiling / privacy / SSL / bypass

    /** The engine keeps its own copy of an app, as the native side does with what crosses JNI. */
    private static App copy(App app) {
        if (app == null) {
            return null;
        }
        Parcel p = Parcel.obtain();
        app.writeToParcel(p, 0);
        p.setDataPosition(0);
        App c = App.CREATOR.createFromParcel(p);
        p.recycle();
        return c;
    }

    @Implementation
    protected static synchronized App getApp(int uid, String name) {
        return copy(appsOf(uid).get(name));
    }

    @Implementation
    protected static synchronized App[] getApps(int category) {
        List<App> list = new ArrayList<App>();
        for (App app : appsOf(category).values()) {
            list.add(copy(app));
        }
        return list.toArray(new App[0]);
    }

    @Implementation
    protected static synchronized int setApp(int uid, App app) {
        appsOf(uid).put(app.getName(), copy(app));
        return 0;
    }

    @Implementation
    protected static synchronized void resetApps(int resetType) {
        appsOf(resetType).clear();
    }

    @Implementation
    protected static void outConnectionDecided(int category, int port, boolean whiteListed, boolean encrypted) {
        record("outConnectionDecided", category, port, whiteListed, encrypted);
    }

    @Implementation
    protected static void suspiciousCookieDecided(int category, int port, boolean removeCookie) {
        record("suspiciousCookieDecided", category, port, removeCookie);
    }

    /** 0 when added, -1 when already there. */
    @Implementation
    protected static synchronized int addBypassApp(String app) {
        return bypassApps.add(app) ? 0 : -1;
    }

    /** 0 when removed, -1 when not there. */
    @Implementation
    protected static synchronized int removeBypassApp(String app) {
        return bypassApps.remove(app) ? 0 : -1;
    }

    @Implementation
    protected static synchronized String[] getAllBypassApp() {
        return bypassApps.toArray(new String[0]);
    }

    @Implementation
    protected static synchronized void installCACert(boolean isRootCA, String caId) {
        installedCAs.put(caId, isRootCA);
    }

    @Implementation
    protected static void setOCRootCAStatus(boolean isDenied) {
        rootCaStatus = isDenied;
    }

    /** Sets the policy of one suspicious cookie. */
    @Implementation
    protected static synchronized void setPolicy4Suspicious(String cookies, int len) {
        suspiciousPolicies.put(cookies, len);
    }

    /** Cookies whose policy is the given one. */
    @Implementation
    protected static synchronized String[] getSuspiciousByPolicy(int port) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : suspiciousPolicies.entrySet()) {
            if (e.getValue() == port) {
                names.add(e.getKey());
            }
        }
        return names.toArray(new String[0]);
    }

    @Implementation
    protected static synchronized String[] getConfigOptApp() {
        return configOptApps.toArray(new String[0]);
    }

    @Implementation
    protected static synchronized String[] getConfigSSLApp() {
        return configSslApps.toArray(new String[0]);
    }

    @Implementation
    protected static synchronized DomainSSLInfo[] getDomainSSLInfo() {
        List<DomainSSLInfo> infos = new ArrayList<DomainSSLInfo>();
        for (Map.Entry<String, Integer> e : domainSslModes.entrySet()) {
            infos.add(new DomainSSLInfo(e.getKey(), e.getValue()));
        }
        return infos.toArray(new DomainSSLInfo[0]);
    }

    @Implementation
    protected static synchronized void setDomainSSLInfo(String domain, int sslMode) {
        domainSslModes.put(domain, sslMode);
    }

    @Implementation
    protected static synchronized int setAppDCBlockConfig(int uid, String name) {
        appDcBlockConfigs.put(name, uid);
        return 0;
    }

    /** 0 for an app with no config. */
    @Implementation
    protected static synchronized int getAppDCBlockConfig(String name) {
        Integer config = appDcBlockConfigs.get(name);
        return config != null ? config : 0;
    }

    @Implementation
    protected static void reportAppUninstallPredicting(String packageName) {
        record("reportAppUninstallPredicting", packageName);
    }

    // Ads

    @Implementation
    protected static synchronized AdCfg getAd(String ad_name) {
        return ads.get(ad_name);
    }

    @Implementation
    protected static synchronized AdCfg[] getAds() {
        return ads.values().toArray(new AdCfg[0]);
    }

    @Implementation
    protected static synchronized void resetAds() {
        ads.clear();
    }

    @Implementation
    protected static void changeADBlockMode(int mode) {
        adBlockMode = mode;
    }

    @Implementation
    protected static synchronized int setAd(AdCfg ad) {
        ads.put(ad.getName(), ad);
        return 0;
    }

    // Data blocking

    @Implementation
    protected static void setBlockForAllData(boolean isDataBlocked) {
        blockAllData = isDataBlocked;
    }

    // Configuration

    /** Kept as received; 0 is success. */
    @Implementation
    protected static synchronized int loadConfigurationDeltas(int streamId, byte[] cfgData) {
        configDeltaIds.add(streamId);
        configDeltas.add(cfgData.clone());
        return 0;
    }

    /** Kept as received; 0 is success. */
    @Implementation
    protected static synchronized int updateConfigurationSchema(int[] removedSchemas, byte[] data) {
        ShadowOCEngine.removedSchemas.add(removedSchemas.clone());
        configSchemas.add(data.clone());
        return 0;
    }

    // Transport / subscriptions / reports

    /**
     * For an invalidation with cache (status 5) it names the file for the content, in the app's
     * cache dir, with cacheKey/cacheIv when they are set, and asks for it later (not immediate): the engine fetches it by
     * getSubscriptionCache. Other statuses get no file.
     */
    @Implementation
    protected static Object[] subscriptionStatusChanged(int serviceInstanceId, byte s_statusCode, int s_headerCount, boolean hasPayload) {
        record("subscriptionStatusChanged", serviceInstanceId, s_statusCode, s_headerCount, hasPayload);
        if (s_statusCode != 5) {
            return null;
        }
        String file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "subscription-" + serviceInstanceId).getPath();
        cacheFiles.put(serviceInstanceId, file);
        return cacheKey == null ? new Object[] {file, new boolean[] {false}}
                : new Object[] {file, new boolean[] {false}, cacheKey, cacheIv};
    }

    @Implementation
    protected static void subscriptionCacheReceived(int serviceInstanceId, long createdTime, long expiryTime) {
        record("subscriptionCacheReceived", serviceInstanceId, createdTime, expiryTime);
    }

    /** The relay retry budget: 5 attempts within 30 minutes. */
    @Implementation
    protected static int[] getRelayTimeoutSettings() {
        return new int[] {5, 30};
    }

    @Implementation
    protected static void reportZ7SystemLog(byte type, String pid, String etype, String params) {
        record("reportZ7SystemLog", type, pid, etype, params);
    }

    @Implementation
    protected static void reportZ7ServiceLog(long time, byte type, byte status, String hostname, String respCode) {
        record("reportZ7ServiceLog", time, type, status, hostname, respCode);
    }

    @Implementation
    protected static void reportZ7NetLog(long startTime, int hpid, int duration, int interfaceMask,
                                         int protocolMask, int uid, int totalBytes, String ip, int port,
                                         byte httpGET, byte httpPOST, byte httpResp4XX, byte httpResp5XX, byte
                                                 httpsRetry, int httpsOpen, int httpsReq) {
        record("reportZ7NetLog", startTime, hpid, duration, interfaceMask, protocolMask, uid, totalBytes, ip, port,
                httpGET, httpPOST, httpResp4XX, httpResp5XX, httpsRetry, httpsOpen, httpsReq);
    }

    @Implementation
    protected static void reportZ7NetLogRadioUp(long time) {
        record("reportZ7NetLogRadioUp", time);
    }

    @Implementation
    protected static void reportActiveQoeLog(String beaconUrl, int wccpIp, int rtt, int pkgLossRate, int qoeSampleCnt) {
        record("reportActiveQoeLog", beaconUrl, wccpIp, rtt, pkgLossRate, qoeSampleCnt);
    }

    @Implementation
    protected static void setZ7Token(String accessToken) {
        z7Token = accessToken;
    }

    @Implementation
    protected static void setZ7TpId(long time, String tpId) {
        z7TpIdTime = time;
        z7TpId = tpId;
    }

    @Implementation
    protected static void notifyQoEConditionsChangeNative(int networkType,
            boolean isConditionsChanged, int qoeNotifyFrequentlyInSec) {
        record("notifyQoEConditionsChangeNative", networkType, isConditionsChanged, qoeNotifyFrequentlyInSec);
    }

    // CPU / wakelocks

    @Implementation
    protected static boolean isCPUUsageEnabled() {
        return false;
    }

    /** 0 keeps the monitor's own interval. */
    @Implementation
    protected static int getCPUUsageInterval() {
        return 0;
    }

    @Implementation
    protected static void checkCPUUsage() {
        record("checkCPUUsage");
    }

    @Implementation
    protected static void executeWakelockTask(int taskId, String reason) {
        record("executeWakelockTask", taskId, reason);
    }
}
