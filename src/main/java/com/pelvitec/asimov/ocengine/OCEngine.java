/*
 * Connects the Java side of the app to a native optimization engine. A static initializer loads
 * the native libraries. Native methods push network, battery, screen, configuration, ad and
 * per-app state into the engine. Static Java methods forward engine requests to the Android
 * service, package manager, polling client, statistics store and QoE store. startOCEngine must run
 * first, because it stores the OCEngineService that most forwarding methods go through. Until
 * then, or after quitApp clears it, the null-checked methods do nothing or return false, and the
 * unchecked ones need it set.
 */
package com.pelvitec.asimov.ocengine;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.pelvitec.asimov.cert.CertificateUtils;
import com.pelvitec.asimov.control.CaManager;
import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.qoe.ActiveQoeMonitor;
import com.pelvitec.asimov.ocengine.qoe.QoeResult;
import com.pelvitec.asimov.ocengine.qoe.QoeStore;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.util.ProcessUtils;
import com.pelvitec.asimov.ocengine.util.WakeUpTimer;
import com.pelvitec.asimov.ocengine.util.WakelockScheduler;
import com.pelvitec.asimov.shell.ShellExecutor;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.StatisticService;
import com.pelvitec.handler.Definition;
import com.pelvitec.handler.oauth.OAuthDefinition;
import com.pelvitec.telemetry.PackageChange;
import com.pelvitec.util.FileSystemUtils;
import com.pelvitec.util.SamsungPushDetector;
import com.pelvitec.util.SystemUtils;
import com.pelvitec.util.TelephonyStateMonitor;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OCEngine {
    /**
     * Shared by every method here; each log call is guarded by a level check, so the level set
     * through setLogLevel decides what is written.
     */
    static final TaggedLogger logger = TaggedLogger.getInstance(OCEngine.class);

    static {
        // Runs once, when the class is first initialized. An UnsatisfiedLinkError from any of the
        // three loads skips the remaining loads and setTerminateOnDestroy, and goes straight to
        // the handler.
        try {
            if (TaggedLogger.isInfoEnabled()) {
                logger.info("Trying to load oc_engine library");
            }
            System.loadLibrary("pcre");
            System.loadLibrary("pcrecpp");
            System.loadLibrary("oc_engine");
            OCEngineService.setTerminateOnDestroy();
            if (TaggedLogger.isInfoEnabled()) {
                logger.info("Succeed to load oc_engine library");
            }
        } catch (UnsatisfiedLinkError ulex) {
            if (TaggedLogger.isErrorEnabled()) {
                logger.errorWithThrowable("Failed to load oc_engine library", ulex);
            }

            // SetOCEngineLatestRestartReason is itself native, so it can throw the same error when
            // oc_engine did not load. It is caught separately so quitApp still runs; 7 is the
            // reason code recorded.
            try {
                SetOCEngineLatestRestartReason(7);
            } catch (UnsatisfiedLinkError reasonEx) {
                if (TaggedLogger.isErrorEnabled()) {
                    logger.errorWithThrowable("Failed to set OCEngine restart reason", reasonEx);
                }
            }
            // During class initialization the service field below still holds its default null, so
            // here this only logs.
            quitApp();
        }
    }

    /**
     * Set by startOCEngine and cleared by quitApp. Every null-checked forwarder below silently
     * drops its call while this is null.
     */
    private static OCEngineService ocEngineService = null;

    /**
     * Sends a status report through the client engine singleton; no token value is read or passed
     * here.
     */
    public static void updateZ7Token() {
        ClientEngine.getInstance().sendStatusReport();
    }

    public static native void onInit();

    public static native void onWakeUp();

    /**
     * Stops the service and clears the reference, so later callbacks see null and become no-ops
     * instead of reaching a stopped service.
     */
    private static void quitApp() {
        if (TaggedLogger.isInfoEnabled()) {
            logger.info("Stop OCEngine");
        }
        if (ocEngineService != null) {
            ocEngineService.stopSelf();
            ocEngineService = null;
        }
        return;
    }

    /**
     * No caller in this class. The answer comes entirely from the service's isFloConnected, with
     * false when no service is stored.
     */
    private static boolean isRefreshInstall() {
        if (TaggedLogger.isInfoEnabled()) {
            logger.info("Check if is refresh install.");
        }
        if (ocEngineService != null) {
            return ocEngineService.isFloConnected();
        }
        if (TaggedLogger.isErrorEnabled()) {
            logger.error("on isRefreshInstall but ocEngineService is null");
        }
        return false;
    }

    /**
     * Asks the service to send a status update once the native side reports that startup finished;
     * with no service it only logs an error.
     */
    private static void nativeEngineStartComplete() {
        if (TaggedLogger.isInfoEnabled()) {
            logger.info("native OCEngine start complete");
        }
        if (ocEngineService != null) {
            ocEngineService.sendStatusUpdate();
        }
        else {
            if (TaggedLogger.isErrorEnabled()) {
                logger.error("on nativeOCEngineStartComplete but ocEngineService is null");
            }
        }
    }

    /**
     * Returns false both when no service is stored and when protection fails, so a caller cannot
     * tell the two apart.
     */
    public static boolean protectFD(int fd) {
        return ocEngineService != null ? ocEngineService.protectFileDescriptor(fd) : false;
    }

    /**
     * Socket variant of protectFD, with the same false result when no service is stored.
     */
    public static boolean protectFD(Socket socket) {
        return ocEngineService != null ? ocEngineService.protectSocket(socket) : false;
    }

    /**
     * Passes both the tunnel id and the flag to setVpnConnected; the close variant below passes
     * only its flag to setVpnMode.
     */
    public static void openVPNTun(long tunId, boolean enable) {
        if (ocEngineService != null) {
            ocEngineService.setVpnConnected(tunId, enable);
        }
    }

    public static void closeVPNTun(boolean enable) {
        if (ocEngineService != null) {
            ocEngineService.setVpnMode(enable);
        }
    }

    public static void shutdownVPNTunCallback() {
        if (ocEngineService != null) {
            ocEngineService.shutdownVpnTunnel();
        }
    }

    /**
     * Needs no service: a direct pass-through to CertificateUtils, usable even before
     * startOCEngine.
     */
    public static Object[] generateFakeCertificate(boolean isSSLEnabled, byte[] origCert) {
        return CertificateUtils.generateFakeCertificate(isSSLEnabled, origCert);
    }

    public static void notifyOutConnection(int pid, int uid, int port, String hostname, String url, String interfaceName, short category, boolean ssl) {
        if (ocEngineService != null) {
            ocEngineService.notifyOutConnection(pid, uid, port, hostname, url, interfaceName, category, ssl);
        }
    }

    /**
     * Forwards to the service's privacy event handler with the arguments in the same order they
     * arrive.
     */
    public static void notifySuspiciousCookie(int uid, int port, int pid, String hostname, String value, boolean httpOnly) {
        if (ocEngineService != null) {
            ocEngineService.notifyPrivacyEvent(uid, port, pid, hostname, value, httpOnly);
        }
    }

    /**
     * Calls a static method on OCEngineService, yet is still skipped while no service instance is
     * stored.
     */
    public static void notifyAppTrafficProfile(int uid, String hostname, String path, int req_cnt, short key_amount, short key_duration, int category) {
        if (ocEngineService != null) {
            OCEngineService.notifyAppTrafficProfile(uid, hostname, path, req_cnt, key_amount, key_duration, category);
        }
    }

    public static void notifydataBlocked(int uid, String hostname, String path, int category) {
        if (ocEngineService != null) {
            ocEngineService.notifyDataBlocked(uid, hostname, path, category);
        }
    }

    /**
     * True when the client engine holds a pending entry for this service instance id.
     */
    public static boolean getSubscriptionCache(int serviceInstanceId) {
        return ClientEngine.getInstance().hasPending(serviceInstanceId);
    }


    /**
     * The native declarations from here on resolve against the libraries loaded in the static
     * initializer. If loading failed, calling any of them throws UnsatisfiedLinkError.
     */
    public static native AdCfg getAd(String ad_name);

    public static native AdCfg[] getAds();

    public static native void resetAds();

    public static native void changeADBlockMode(int mode);

    public static native int setAd(AdCfg ad);

    public static native void removePid();

    public static native void subscriptionCacheReceived(int serviceInstanceId, long createdTime, long expiryTime);

    public static native Object[] subscriptionStatusChanged(int serviceInstanceId, byte s_statusCode, int s_headerCount, boolean hasPayload);

    public static native int onDataConnectionStateChanged(long timestamp, long electricity, int serviceState, int radioFailCause);

    public static native int onDataActivityStateChanged(long timestamp, long electricity, int activityType);

    public static native void onMediaStateChanged(boolean isOn);

    public static native void SetOCEngineLatestRestartReason(int reason);

    public static native void SetOCEngineNormalStop(boolean normal);

    public static native void userEnableOC();

    public static native void userDisableOC();

    public static native void restartOCController();

    public static native boolean isOC1UP();

    public static native void startVPNDisabledFailover(long delay);

    public static native void stopVPNDisabledFailover();

    public static native void startMobileNetworksFailover();

    public static native void connectionStateChanged(int type, int subtype, boolean roaming, int state,
                                                     boolean available, boolean failover);

    public static native void connectionStateMobile(Object[] stations, int mcc, int mnc, int carrier, int nbSize);

    public static native void connectionStateWifi(String localIp, String gw, String ssid);

    public static native void connectionStateWimax(String localIp);

    public static native int batteryStateChanged(int temp, boolean charging);

    public static native int screenStateChanged(boolean screenOn);

    public static native int gpsStateChanged(String locationProvider);

    public static native int onServiceStateChanged(long timestamp, long electricity, int serviceState);

    public static native int addBypassApp(String app);

    public static native int removeBypassApp(String app);

    public static native void installCACert(boolean isRootCA, String caId);

    public static native App getApp(int uid, String name);

    public static native App[] getApps(int category);

    public static native int setApp(int uid, App app);

    public static native String[] getAllBypassApp();

    public static native void setBlockForAllData(boolean isDataBlocked);

    public static native void activeNetworkChanged(
            String carrier, String hardwareId, String mac, String ssid,
            String macAddress, int ip, int linkSpeed, boolean connected);

    public static native int setAppDCBlockConfig(int uid, String name);

    public static native int getAppDCBlockConfig(String name);

    public static native int[] getRelayTimeoutSettings();

    public static native void outConnectionDecided(int category, int port, boolean whiteListed, boolean encrypted);

    public static native void suspiciousCookieDecided(int category, int port, boolean removeCookie);

    public static native void clientUpgraded();

    public static native void notifyOcdUpgraded();

    public static native void terminateAll();

    public static native int loadConfigurationDeltas(int streamId, byte[] cfgData);

    public static native int updateConfigurationSchema(int[] removedSchemas, byte[] data);

    public static native void setPolicy4Suspicious(String cookies, int len);

    public static native String[] getSuspiciousByPolicy(int port);

    public static native String[] getConfigOptApp();

    public static native String[] getConfigSSLApp();

    public static native DomainSSLInfo[] getDomainSSLInfo();

    public static native void setDomainSSLInfo(String domain, int sslMode);

    public static native void reportZ7SystemLog(byte type, String pid, String etype, String params);

    public static native void reportZ7ServiceLog(long time, byte type, byte status, String hostname, String respCode);

    public static native void reportZ7NetLog(long startTime, int hpid, int duration, int interfaceMask,
                                             int protocolMask, int uid, int totalBytes, String ip, int port,
                                             byte httpGET, byte httpPOST, byte httpResp4XX, byte httpResp5XX, byte
                                                     httpsRetry, int httpsOpen, int httpsReq);

    public static native void reportZ7NetLogRadioUp(long time);

    public static native void setZ7Token(String accessToken);

    public static native void setZ7TpId(long time, String tpId);

    public static native void updateDebugDataSettings(int maxWebLogNum, int maxSystemLogNum);

    public static native void reportAppUninstallPredicting(String packageName);

    public static native void savePid();

    public static native void resetApps(int resetType);

    public static native void onVPNTunOpened(long tunId, int fd);

    public static native void reportActiveQoeLog(String beaconUrl, int wccpIp, int rtt, int pkgLossRate, int qoeSampleCnt);

    /**
     * The service is stored before anything else, so callbacks made during startup can already
     * reach it. The package snapshot is pushed synchronously on the calling thread. The native
     * start then runs on a new thread through OCEngineStarter, which receives every argument
     * except the service.
     */
    public static void startOCEngine(OCEngineService service, String profileName, long useTun, String deviceId,
                                     String imei, String imsi, long firstInstallTime) {
        ocEngineService = service;
        if (TaggedLogger.isInfoEnabled()) {
            logger.info("Starting OCEngine, version " + AppContext.getVersionName());
        }
        // Any non-zero result, including -1 for an empty package list, is only logged; startup
        // carries on regardless.
        if (initPackageManagerData() != 0 && TaggedLogger.isErrorEnabled()) {
            logger.error("Failed to initilize PackageManagerData");
        }
        new Thread(new OCEngineStarter(profileName, useTun, deviceId, imei, imsi, firstInstallTime)).start();
    }

    /**
     * Native start, taking the same arguments as the public method minus the service.
     */
    static native boolean startOCEngine(String profileName, long useTun, String deviceId, String imei, String imsi, long firstInstallTime);

    public static native void terminateOCEngine();

    /**
     * Builds eight parallel arrays with one index per installed package and hands them to the
     * native side in a single call. With 3 packages, each array has length 3, and index 1 in every
     * array describes the same package. Returns -1 without a native call when the list is empty,
     * otherwise the native result.
     */
    static public int initPackageManagerData() {
        int retval = -1;

        List<PackageInfo> packages = AppContext.appContext.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);
        int pkgCount = packages.size();

        if (pkgCount == 0) {
            if (TaggedLogger.isErrorEnabled()) {
                logger.error("PackageManager returned package count as 0");
            }
        }
        else {
            // The arrays must stay index-aligned and in the order initPackageManager expects.
            // Adding a field means adding an array here, in the loop and in the native signature.
            int[] uidArr             = new int[pkgCount];
            int[] isSharedUidArr     = new int[pkgCount];
            long[] lastUpdateTimeArr = new long[pkgCount];
            String[] pkgNames        = new String[pkgCount];
            String[] appLabels       = new String[pkgCount];
            int[] versionCodes       = new int[pkgCount];
            String[] versionNames    = new String[pkgCount];
            int[] hasJobSchedulerArr = new int[pkgCount];

            int i = 0;
            for(PackageInfo pkgInfo: packages) {
                pkgNames[i]                = pkgInfo.packageName;
                appLabels[i]               = pkgInfo.applicationInfo.loadLabel(AppContext.appContext.getPackageManager()).toString();
                uidArr[i]                  = pkgInfo.applicationInfo.uid;
                // Booleans are sent to native code as ints: 1 when the package declares a shared
                // user id, otherwise 0.
                isSharedUidArr[i]          = (pkgInfo.sharedUserId != null) ? 1 : 0;
                lastUpdateTimeArr[i]       = getlastUpdateTimeField(pkgInfo);
                versionCodes[i]            = pkgInfo.versionCode;
                versionNames[i]            = pkgInfo.versionName;
                // Reset to 0 for each package, then set to 1 on the first service that requires
                // BIND_JOB_SERVICE; the loop stops there.
                hasJobSchedulerArr[i]      = 0;

                if (pkgInfo.services != null) {
                    for (ServiceInfo svcInfo: pkgInfo.services) {
                        if (android.Manifest.permission.BIND_JOB_SERVICE.equals(svcInfo.permission)) {
                            hasJobSchedulerArr[i] = 1;
                            if (TaggedLogger.isInfoEnabled()) {
                                logger.info("jobscheduler detected found for:" + pkgInfo.packageName);
                            }
                            break;
                        }
                    }
                }

                i++;
            }

            // Argument order is names, labels, uids, shared flags, update times, version codes,
            // version names and job flags, matching the native parameter order.
            retval = initPackageManager(
                    pkgNames,
                    appLabels,
                    uidArr,
                    isSharedUidArr,
                    lastUpdateTimeArr,
                    versionCodes,
                    versionNames,
                    hasJobSchedulerArr);
        }

        return retval;
    }

    /**
     * Sends a single package change to the native side. UNKNOWN returns -1 with no native call.
     * REMOVED skips the lookup, since the package is gone, and sends the defaults below. Any other
     * action looks the package up and returns -1 if it is not found. Otherwise it returns 0,
     * because the native call reports nothing back.
     */
    public static int updatePackageManagerData(PackageChange action, String packageName, int uid) {
        int retval = 0;

        if (action == PackageChange.UNKNOWN) {
            if (TaggedLogger.isErrorEnabled()) {
                logger.error("updatePackageManagerData Action value is UNKNOWN");
            }
            retval = -1;
        }
        else {
            // These defaults are what a REMOVED change sends: the label equals the package name,
            // and update time and shared flag are -1, which separates them from the 0/1 values of
            // a real lookup.
            String pkgName        = packageName;
            String appLabel       = packageName;
            long lastUpdateTime   = -1;
            int isSharedUid       = -1;
            int versionCode       = 0;
            String versionName    = "";
            int hasJobScheduler   = 0;

            if (action != PackageChange.REMOVED) {
                PackageInfo pkgInfo = null;
                try {
                    // GET_UNINSTALLED_PACKAGES also lets the lookup find packages that were
                    // uninstalled but kept their data; GET_SERVICES fills the services array
                    // scanned below.
                    pkgInfo = AppContext.appContext.getPackageManager().getPackageInfo(
                            packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_SERVICES);
                } catch (PackageManager.NameNotFoundException ex) {
                    if (TaggedLogger.isErrorEnabled()) {
                        logger.error("There is no package info for: " + packageName);
                    }
                    return -1;
                }

                appLabel       = pkgInfo.applicationInfo.loadLabel(AppContext.appContext.getPackageManager()).toString();
                lastUpdateTime = getlastUpdateTimeField(pkgInfo);
                isSharedUid    = (pkgInfo.sharedUserId != null) ? 1 : 0;
                versionCode    = pkgInfo.versionCode;
                versionName    = pkgInfo.versionName;

                if (pkgInfo.services != null) {
                    for (ServiceInfo svcInfo: pkgInfo.services) {
                        if (android.Manifest.permission.BIND_JOB_SERVICE.equals(svcInfo.permission)) {
                            hasJobScheduler = 1;
                            if (TaggedLogger.isInfoEnabled()) {
                                logger.info("jobscheduler detected found for:" + pkgInfo.packageName);
                            }
                            break;
                        }
                    }
                }
            }

            // The uid is the one the caller passed, not one read from the package info. The action
            // is sent as its ordinal, so reordering PackageChange changes what the native side
            // receives.
            updatePackageManager(
                    pkgName,
                    appLabel,
                    uid,
                    isSharedUid,
                    lastUpdateTime,
                    versionCode,
                    versionName,
                    hasJobScheduler,
                    action.ordinal());
        }

        return retval;
    }

    native static private int initPackageManager(Object[] arr0, Object[] arr1, int[] arr2,
                                                 int[] arr00, long[] arr01, int[] arrvc, Object[] arrvn, int[] arrjb);
    native static private void updatePackageManager(String name, String label, int uid, int isSharedUid,
                                                    long lastUpdateTime, int versionCode, String versionName, int hasJobScheduler, int action);

    /**
     * Reads lastUpdateTime through reflection and returns 0 when the field is missing or cannot be
     * read. Both the bulk and single-package paths therefore get 0 rather than an exception.
     */
    static private long getlastUpdateTimeField(PackageInfo pkgInfo) {
        long lastUpdateTime = 0;

        // lastUpdateTime is read through reflection
        try {
            Field field = PackageInfo.class.getField("lastUpdateTime");
            if(field != null) {
                lastUpdateTime = field.getLong(pkgInfo);
            }
        }
        catch (NoSuchFieldException nse) {
            logger.debug("This device is on a firmware lower that API-9");
        }
        catch (Exception ex) {
            logger.debug("Exception while testing firmware level using reflection");
        }

        return lastUpdateTime;
    }

    /**
     * Starts a polling subscription on the client engine. Returns its id, or -1 when the engine
     * returns 0. Note that originCertHashStr is used as the OAuth token_secret, while the
     * certificate hash passed on comes from the crypto bytes.
     */
    public static int startPolling(int transport,
                                   String hostname,
                                   String username,
                                   String password,
                                   String sessionId,
                                   String mobileNumber,
                                   String accountId,
                                   byte[] payload,
                                   int payloadSize,
                                   int watchdog,
                                   int subscriptionInstanceId,
                                   int interval,
                                   int requestTimeout,
                                   int timeout,
                                   String deviceid,
                                   boolean enccomp,
                                   int authentication,
                                   byte[] crypto,
                                   boolean byPassSslCheck,
                                   String originCertHashStr) {

        int poll_result = -1;

        List<Long> authIds = null;
        // Only a positive instance id produces a one-element id list; zero or negative sends null
        // instead of an empty list.
        if(subscriptionInstanceId > 0) {
            authIds = new ArrayList<Long>();
            authIds.add(new Long(subscriptionInstanceId));
        }

        if(TaggedLogger.isDebugEnabled()) {
            logger.debug("Z7ClientCore.getInstance(): " + ClientEngine.getInstance());
        }


        List<Definition> z7DefList = getChdList(originCertHashStr);

        String certHashStr = null;

        // A hash must be exactly 16 bytes or the call throws. With NO_WRAP, 16 bytes encode to a
        // 24-character string with no line breaks.
        if (crypto != null) {
            if (crypto.length != 16) {
                throw new IllegalArgumentException("if cert hash exists it should be byte[16]");
            }
            certHashStr = new String(Base64.encode(crypto, Base64.NO_WRAP));
            logger.debug("originCertHashStr = " + certHashStr);
        }


        boolean bypassSSL = byPassSslCheck;
        int id = ClientEngine.getInstance().startPolling(transport, hostname, username, password, sessionId,
                                                                mobileNumber, accountId, payload, payloadSize, watchdog,
                                                                authIds, interval, requestTimeout, timeout,
                                                                deviceid, enccomp, authentication, bypassSSL, z7DefList,
                                                                certHashStr);


        // Zero means failure, so it is mapped to -1; any other id is returned unchanged as the
        // subscription id.
        if(id == 0) {
            if(TaggedLogger.isDebugEnabled()) {
                logger.debug("Failed to start polling");
            }
            poll_result = -1;
        }
        else {
            if(TaggedLogger.isDebugEnabled()) {
                logger.debug("Start polling subscription id:" + id);
            }
            poll_result = id;
        }

        return poll_result;
    }

    /**
     * Returns an empty list, never null, when no secret is given; otherwise a single
     * OAuthDefinition carrying it as token_secret.
     */
    private static List<Definition> getChdList(String tokenSecret) {

        List<Definition> list = new ArrayList<Definition>();
        if (tokenSecret != null) {
            Definition oAuthDef = new OAuthDefinition();
            oAuthDef.setValue("token_secret", tokenSecret);
            list.add(oAuthDef);
        }

        return list;
    }

    /**
     * Stops the current session and returns whatever stop reports; the overload below stops one
     * pending instance by id.
     */
    public static int stopPolling() {
        return ClientEngine.getInstance().getSessionInfo().stop();
    }

    public static int stopPolling(int instanceId) {
        return ClientEngine.getInstance().getPendingInfo(instanceId).stop();
    }

    /**
     * Maps ids 0 to 4 onto five OCVPNService flags; for example, 3 returns
     * isNewSafeBrowserEnabled. Any other id returns false.
     */
    public static boolean getGlobalOptEnabled(int featureId) {
        if (featureId == 0)
            return OCVPNService.isServerSslEnabled();
        else if (featureId == 1)
            return OCVPNService.isSafeBrowserEnabled();
        else if (featureId == 2)
            return OCVPNService.isAppProfileEnabled();
        else if (featureId == 3)
            return OCVPNService.isNewSafeBrowserEnabled();
        else if (featureId == 4)
            return OCVPNService.isBlockAllCookieEnabled();
        else return false;
    }

    public static int getADMode() {
        return OCVPNService.getAdMode();
    }

    public static long getAvailableSpace() {
        return SystemUtils.getAvailableStorage();
    }

    /**
     * The version string is only logged. Unlike the notify methods there is no null check, so this
     * relies on startOCEngine having stored a service.
     */
    public static void updateAssets(String version) {
        if (TaggedLogger.isInfoEnabled()) {
            logger.info("Update assets, " + version);
        }
        ocEngineService.checkOcdUpgrade();
    }

    /**
     * Zero stops the monitor thread; any other value, including negative bytes, starts it.
     */
    public static void enableCpuPolling(byte flag) {
        if (flag == 0)
            ocEngineService.stopMonitorThread();
        else
            ocEngineService.startMonitorThread();
    }

    /**
     * The sample interval is handed to the service's setSessionState unchanged.
     */
    public static void setCpuPollingInterval(int sampleInterval) {
        ocEngineService.setSessionState(sampleInterval);
    }

    public static native boolean isCPUUsageEnabled();

    public static native int getCPUUsageInterval();

    public static native void checkCPUUsage();

    public static boolean isCategoryBlocked(int category) {
        return DataControlMonitor.getInstance().isCategoryMaskBlocked(category);
    }

    public static boolean isProcessActiveForUserId(int userId) {
        return ProcessUtils.isAppForeground(userId);
    }

    public static native boolean have_ipv6();

    public static native boolean have_ipv4();


    /**
     * Here a full resync request only stops the client engine.
     */
    public static void sendConfigurationFullResync() {
        ClientEngine.getInstance().stop();
    }

    public static void logThreadStack(int tid) {
        ProcessUtils.logProcessStack(Integer.toString(tid));
    }

    /**
     * When samsungApp is true, packageName is ignored and only the device-wide check runs.
     */
    public static boolean checkPermission(boolean samsungApp, String packageName) {
        if (samsungApp) {
            return SamsungPushDetector.hasSamsungPushPermissionInstalled();
        } else {
            return SamsungPushDetector.hasSamsungPushPermission(packageName);
        }
    }

    /**
     * PackageManager.checkPermission takes the permission first and the package second, the
     * reverse of this method's parameters.
     */
    public static boolean checkPackagePermission(String packageName, String permission) {
        return AppContext.appContext.getPackageManager().checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs 'dumpsys power' as root and collects the partial wake locks it lists.
     *
     * @return comma separated "uid:name" entries, empty if nothing was found
     */
    public static String queryDumpsysCmd() {
        // Returned unchanged, as an empty string, when the command yields no output.
        String resultString = "";
        StringBuilder resultBuilder = new StringBuilder();

        // su -c runs dumpsys power as root. When ShellExecutor returns null, for example without
        // root, the result stays empty.
        List<String> cmds = Arrays.asList(new String[]{"su", "-c", "dumpsys power"});
        String results = null;

        results = ShellExecutor.execAndReadOutput(cmds);

        if (results != null) {
            String[] arr = results.split("\n");
            if (arr != null) {
                for( String line: arr) {
                    // get user uid, pid, lock name
                    if( line.contains("PARTIAL_WAKE_LOCK")) {
                        // Only PARTIAL_WAKE_LOCK lines reach the pattern. Group 1 is the first
                        // single-quoted name and group 2 the uid; the pid group is matched but
                        // unused. For example, "PARTIAL_WAKE_LOCK 'SyncLoop' ACQ=-5s (uid=10023,
                        // pid=1234)" gives "10023:SyncLoop". Lines that contain the marker but do
                        // not match are skipped.
                        Matcher matcher = wakeLockPattern.matcher(line);
                        if (matcher.find()) {
                            String name = matcher.group(1);
                            String uid = matcher.group(2);
                            // A comma goes in only before the second and later entries, so two
                            // locks give "10023:SyncLoop,1000:Alarm" with no trailing comma.
                            if( resultBuilder.toString().length() > 0 ) {
                                resultBuilder.append(",");
                            }
                            resultBuilder.append(uid.trim()).append(":").append(name.trim());
                        }
                    }
                }

                resultString = resultBuilder.toString();
            }
        }

        return resultString;
    }

    /**
     * Compiled once and used only when queryDumpsysCmd runs. The uid must be followed by a comma
     * for a line to match.
     */
    private static final Pattern wakeLockPattern = Pattern.compile("'([^']+)'.*\\(.*uid=(\\d+),.*pid=(\\d+).*\\)");

    /**
     * Returns OCVPNService's static redirect address as it currently stands.
     */
    public static String getDNSRedirectAddr() {
        return OCVPNService.redirectDnsAddr;
    }

    public static void scheduleWakelockTask(int wakeup_flag, int time_in_sec) {
        // Seconds become milliseconds, so 30 becomes 30000. In int arithmetic, values above
        // 2147483 seconds overflow and wrap negative.
        WakelockScheduler.getInstance().schedule(wakeup_flag, time_in_sec * 1000);
    }

    public static void cancelWakelockTask(int wakeup_flag) {
        WakelockScheduler.getInstance().cancel(wakeup_flag);
    }

    public static native void executeWakelockTask(int taskId, String reason);

    /**
     * The telephony monitor learns the new state first. The task manager is then disabled for the
     * whole dormancy period and re-enabled when it ends.
     */
    public static void onDormancyStateChange(boolean isInDormancy) {
        TelephonyStateMonitor.getInstance().onDormancyStateChange(isInDormancy);

        ClientEngine.getInstance().getTaskManager().setEnabled(!isInDormancy);
    }

    /**
     * Calls a static OCEngineService method but still drops the call while no service instance is
     * stored.
     */
    public static void notifySuspiciousReq(int uid, String hostname, String path, int tag, String cookie) {
        if (ocEngineService != null) {
            OCEngineService.notifySuspiciousRequest(uid, hostname, path, tag, cookie);
        }
    }

    public static void notifySuspiciousCookieBlocked(int uid, String cookieDomain, String cookieName, String cookiePath,
            String cookieValue, int cookieTime) {
        if (ocEngineService != null) {
            ocEngineService.notifySuspiciousCookieBlocked(uid, cookieDomain, cookieName, cookiePath, cookieValue, cookieTime);
        }
    }

    public static void handleQoENotification(boolean fireActiveModel,
            int rtt, int packaketLoss, int sampleSize, int qoeValue, int preQoeCnt, int networkType) {
        if (TaggedLogger.isDebugEnabled()) {
            logger.debug("handleQoENotification, isfireActiveModel: " + fireActiveModel 
                    + ", rtt: " + rtt
                    + ", packaketLoss: " + packaketLoss
                    + ", sampleSize: " + sampleSize
                    + ", qoeValue: " + qoeValue
                    + ", preQoeCnt: " + preQoeCnt
                    + ", networkType:" + networkType
                    );
        }
        
        // Exactly one of two paths runs: an active QoE probe, or a background restriction check on
        // this passive sample.
        if (fireActiveModel) {
            if (TaggedLogger.isDebugEnabled()) {
                logger.debug("Try to fire active QoE monitoring");
            }
            
            ActiveQoeMonitor.getInstance().startMonitoring();            
        }
        else {
            // Check background restriction based on normal model qoe sample
            OCDataRestrictDetector.getInstance().checkBackgroundRestriction(qoeValue, packaketLoss);
        }
        
        // Storage is independent of the branch above. A sample with qoeValue -1 is not stored,
        // even though an active probe may already have started.
        if (qoeValue < 0) {
            if (TaggedLogger.isDebugEnabled()) {
                logger.debug("Drop report since qoe should >=0");
            }
        } else {
            QoeResult record = new QoeResult("", sampleSize, packaketLoss, rtt, qoeValue);
            // The incoming int is converted with fromCode before the record is stored under that
            // network type.
            NetworkType networkTypeValue = NetworkType.fromCode(networkType);

            // AddRecord
            QoeStore.getInstance().addQoeRecord(record, networkTypeValue);
        }
    }

    public static void notifySystemLog(long timestamp, int type, boolean isAction) {
        StatisticService.getInstance().notifyEventLog(timestamp, type, isAction);
    }

    public static void notifyRadioLog(long timestamp, boolean isUp) {
        // Uses the same event log as notifySystemLog, with a fixed type of 4 and isUp as the
        // action flag.
        StatisticService.getInstance().notifyEventLog(timestamp, 4, isUp);
    }

    public static void notifyNetLog(long timestamp, long rxBytes, int txBytes, int interfaceType,
                                    int appId, int remotePort, String hostname, int protocol, int rxPackets, int txPackets,
                                    String processName, int state, boolean suc, boolean inBackgroundList) {
        // All fourteen values pass straight to the statistics service in the same order.
        StatisticService.getInstance().notifyNetLog(timestamp, rxBytes, txBytes, interfaceType,
                                                    appId, remotePort, hostname, protocol, rxPackets, txPackets, processName, state, suc, inBackgroundList);
    }

    public static void notifyTrafficLog(long timestamp, long rxBytes, long txBytes, boolean switchToUp) {
        StatisticService.getInstance().notifyTrafficLog(timestamp, rxBytes, txBytes, switchToUp);
    }

    public static void updateLTEDormancyTimeout(long dormancyTimeout) {
        if (TaggedLogger.isFineTraceEnabled()) {
            logger.fineTrace("LTE dormancy timeout updating to " + dormancyTimeout + " ms");
        }
        // The new timeout is stored in transport settings first; the client engine is then asked
        // to send a profile update.
        TransportSettings.setLteDormancyTimer(dormancyTimeout);
        
        ClientEngine.getInstance().sendProfileUpdate(true, false);
    }

    public static void stopForeground() {
        if (TaggedLogger.isDebugEnabled()) {
            logger.debug("stopForeground");
        }
        if (ocEngineService != null) {
            // Passing true to Service.stopForeground also removes the service's ongoing
            // notification.
            ocEngineService.stopForeground(true);
        }
        else if (TaggedLogger.isDebugEnabled()) {
            logger.debug("not stopForeground since _ocEngineService is null");
        }
    }

    public static void setLogLevel(int level) {
        if (TaggedLogger.isInfoEnabled()) {
            logger.info("Logger.setLogLevel(" + level + ")");
        }
        // Changes the level for the whole TaggedLogger, so every isXEnabled guard in this class
        // reads the new value.
        TaggedLogger.setLevel(level);
    }

    public static native String get_system_prop(String prop);

    public static byte checkCertChain(byte[] certChain) {
        return SystemUtils.verifyCertChainStatus(certChain);
    }

    public static native void setOCRootCAStatus(boolean isDenied);

    public static void sslCaRejectionNotify() {
        logger.debug("sslCaRejectionNotify");
        CaManager.getInstance();
        // Sends false when the CA is either not installed or rejected; the notification below
        // fires only when it is not installed. For example, an installed but rejected CA updates
        // the status and shows nothing.
        if (!CaManager.isCaInstalled() || CaManager.getInstance().isCaRejected()) {
            setOCRootCAStatus(false);
        }
        CaManager.getInstance();
        if (!CaManager.isCaInstalled()) {
            OCNotificationManager.getInstance().onCertificateMissing();
        }
    }

    public static int setSystemProperty(String system_prop, String value) {
        // The third argument is true while either the engine or the controller runs. It reads the
        // stored service without a null check.
        return FileSystemUtils.setTransientSystemProperty(system_prop, value,
                                                 ocEngineService.isEngineRunning() || ocEngineService.isControllerRunning());
    }

    public static void failoverStateChanged(byte newState) {
        // Skipped entirely in client-only mode; otherwise a state of 1 turns failover on and any
        // other value turns it off.
        if(!ClientEngine.clientOnly) {
            ClientEngine.getInstance().getConnectionManager().setFailoverActive(newState == 1);
        };
    };

    private static native void notifyQoEConditionsChangeNative(int networkType,
            boolean isConditionsChanged, int qoeNotifyFrequentlyInSec);

    public static void notifyQoEConditionsChange(boolean isMobile, boolean isRoaming,
            boolean isConditionsChanged, OCEngineCommand engineCommand) {
        if (TaggedLogger.isDebugEnabled()) {
            logger.debug("notifyQoEConditionsChange, isMobile: " + isMobile
                    + ", isRoaming: " + isRoaming
                    + ", isConditionsChanged: " + isConditionsChanged);
        }

        // Roaming only matters on mobile: mobile plus roaming gives ROAMING, mobile alone gives
        // MOBILE, and anything else gives WIFI.
        NetworkType networkType = NetworkType.WIFI;
        if (isMobile) {
            networkType = isRoaming ? NetworkType.ROAMING : NetworkType.MOBILE;
        }

        // The network type is sent as its ordinal, so reordering NetworkType changes the value the
        // native side receives. The command's code fills the notify-frequency parameter.
        notifyQoEConditionsChangeNative(networkType.ordinal(),
                isConditionsChanged,
                engineCommand.getCode());
    }

    public static void clientUpdateUrlChanged(String url) {
        // Both this and majorSchemaChange reach the stored service with no null check, so they
        // need startOCEngine to have run.
        ocEngineService.notifyInstallerUpdateUrl(url);
    }

    public static void majorSchemaChange() {
        ocEngineService.startPackageDownload();
    }

    public static void installTcpdump() {
        // Nothing is installed here. It only asks whether failover is ready and logs the outcome.
        if (ocEngineService.isFailoverReady()) {
            logger.debug("Tcpdump have been installed successfuly");
        } else {
            logger.debug("Failed to install tcpdump or it is already installed");
        }
    }

    public static int wakeUpAfterDelay(int delay) {
        // The delay goes to the shared WakeUpTimer as given, and the method returns 0 whatever the
        // timer does.
        WakeUpTimer.getInstance().wakeUpAfter(delay);
        return 0;
    }
}
