/*
 * Hosts the native engine inside a foreground service and connects it to Android system events, a
 * bound OCVPNService and a control socket used for failover messages. onCreate builds a
 * handler-thread dispatcher (engineHandler) and posts an init task to it. startOCEngine launches
 * the native side, and onNativeEngineStartComplete then registers receivers and listeners, flushes
 * queued SMS notifications and starts the periodic monitors. Native callbacks either post Messages
 * to engineHandler, with what codes 0 to 4, or write straight to StatisticService. onStartCommand
 * routes each intent by its first matching extra to a task. onDestroy unregisters what was
 * registered, may schedule a restart through FakeService, and then kills its own process.
 */
package com.pelvitec.asimov.ocengine;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvitec.asimov.control.AssetInstaller;
import com.pelvitec.asimov.control.CaManager;
import com.pelvitec.asimov.control.ControlAction;
import com.pelvitec.asimov.control.ControlConnection;
import com.pelvitec.asimov.control.ControllerManager;
import com.pelvitec.asimov.control.OcInstaller;
import com.pelvitec.asimov.control.OcRunner;
import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppMgr;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.asimov.ocengine.qoe.ActiveQoeMonitor;
import com.pelvitec.asimov.ocengine.receivers.AsimovBatteryReceiver;
import com.pelvitec.asimov.ocengine.receivers.AsimovNetworkStateReceiver;
import com.pelvitec.asimov.ocengine.receivers.AsimovScreenStateReceiver;
import com.pelvitec.asimov.ocengine.receivers.AsimovVpnStateReceiver;
import com.pelvitec.asimov.ocengine.receivers.NotificationReceiver;
import com.pelvitec.asimov.ocengine.receivers.TimezoneChangedReceiver;
import com.pelvitec.asimov.ocengine.util.NotificationHelper;
import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.asimov.update.poll.IDiedMonitor;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.core.ClientState;
import com.pelvitec.client.core.PreferenceStore;
import com.pelvitec.client.transport.SettingsFileStore;
import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.StatisticService;
import com.pelvitec.oc.R;
import com.pelvitec.telemetry.LifecycleEvent;
import com.pelvitec.telemetry.PackageChange;
import com.pelvitec.telemetry.ReportCategory;
import com.pelvitec.util.ForegroundAppMonitor;
import com.pelvitec.util.GpsStatusListener;
import com.pelvitec.util.MessageDispatcher;
import com.pelvitec.util.MonitorThread;
import com.pelvitec.util.OcRestartState;
import com.pelvitec.util.SmsNotification;
import com.pelvitec.util.SystemUtils;
import com.pelvitec.util.TelephonyStateMonitor;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Service hosting the native OC engine.
 */
public class OCEngineService extends Service {

	/**
	 * Static, so screenStateChanged can reach it without an instance. It is assigned and started
	 * only on the successful path of startOCEngine, and onDestroy stops its polling only when it
	 * is non-null.
	 */
	private static ForegroundAppMonitor screenMonitor;

    static final TaggedLogger log = TaggedLogger.getInstance(OCEngineService.class);

    /**
     * Set by setTerminateOnDestroy and read in onDestroy to decide whether the native engine is
     * terminated. It is volatile so that a write from another thread is seen by the thread that
     * runs onDestroy.
     */
    private static volatile boolean terminateRequested = false;
    static boolean started = false;

    /**
     * Created in onCreate. isEngineRunning, checkOcdUpgrade and onNativeEngineStartComplete read
     * it, and the last of these marks a restart as pending.
     */
    OcInstallState ocController;
    private AsimovBatteryReceiver batteryReceiver;
    private PhoneStateListener phoneStateListener;
    private GpsStatusListener gpsListener;

    /**
     * Created in onCreate on a dedicated handler thread, so native callbacks and intent tasks run
     * off the caller's thread. Message what codes used here are 0 for a status update, 1 for the
     * installer URL, 2 for privacy, 3 for an outgoing connection and 4 for a blocked-category
     * label.
     */
    MessageDispatcher engineHandler;
    private ContentObserver openChannelObserver;

    /**
     * These four receivers, together with batteryReceiver, are registered in
     * onNativeEngineStartComplete and unregistered in onDestroy only when receiversRegistered is
     * true.
     */
    private final AsimovNetworkStateReceiver networkReceiver = new AsimovNetworkStateReceiver();
    private final AsimovScreenStateReceiver screenStateReceiver = new AsimovScreenStateReceiver();
    private final AsimovVpnStateReceiver vpnStateReceiver = new AsimovVpnStateReceiver();
    private final TimezoneChangedReceiver timezoneReceiver = new TimezoneChangedReceiver();
    /**
     * Created and started in startOCEngine. setSessionState, startMonitorThread and
     * stopMonitorThread use it without a null check.
     */
    private MonitorThread monitorThread = null;

    /**
     * Serializes temporary control-socket sends with reads of failoverState and ocdProcess, so a
     * controller repair and a send never overlap.
     */
    final Object socketLock = new Object();
    AssetInstaller failoverState = null;
    ControllerManager ocdProcess = null;

    /**
     * ocEngineStarted becomes true near the end of onNativeEngineStartComplete and gates package
     * actions and external terminate requests. ocEngineStarting becomes true only when
     * startOCEngine completes its successful path.
     */
    volatile boolean ocEngineStarted = false;
    volatile boolean ocEngineStarting = false;
    /**
     * Lets onDestroy unregister only after registration has actually happened. Unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    private volatile boolean receiversRegistered = false;
    boolean z7ClientStarted = false;


    /**
     * Held for the whole of onNativeEngineStartComplete, so the registration and the pendingSms
     * flush run as a single unit.
     */
    final Object receiverLock = new Object();
    /**
     * When it is non-zero, a BOOTED lifecycle event is reported once the engine starts, and the
     * field is then reset to 0 so the report is not sent again.
     */
    long z7ServiceLogId = 0;
    boolean validationPending = false;
    /**
     * Holds SMS notifications until the engine start completes. They are delivered and the list is
     * cleared under receiverLock.
     */
    final List<SmsNotification> pendingSms = new ArrayList<SmsNotification>();
    /**
     * Set when onStartCommand gets a null intent or an intent with no recognized extra. In
     * onDestroy it forces a restart alarm even when the restart resource is disabled, and it
     * shortens the wait from 5000 ms to 1000 ms.
     */
    private boolean restartOnDestroy = false;

    final Object stateLock = new Object();

    boolean deferredStart = false;

    final OcRestartState failoverMonitor = new OcRestartState();

    /** Result of leaving the failover state after a successful OCD install. */
    static boolean failoverExitState = false;

	/**
	 * Reference to the bound VPN service.
	 */
    OCVPNService vpnService = null;
    /** True once bind has been called on the VPN service. */
    private boolean vpnBound = false;
	/**
	 * This connection-instance will receive notification from Android OS when
	 * the VPN service is bound or unbound.
	 */
	private ServiceConnection vpnConnection = new VpnServiceConnection(this);
    /**
     * Intent used to start the died monitor.
     */
    Intent diedMonitorIntent = new Intent("com.pelvitec.asimov.action.DIEDMONITOR_START");

    IBinder binder = new Binder();
    /** The actual service that is doing the polling. */
    IDiedMonitor pollService = null;
    /** Connection used to bind the monitor polling service. */
    ServiceConnection pollConnection = new DiedMonitorConnection(this);
    /**
     * Posted to engineHandler after the native side calls onInit during
     * onNativeEngineStartComplete.
     */
    Runnable updateCallback = new BindServiceTask(this);

    /**
     * Returns an OcInstaller wrapping the given controller. The result of isSupported is
     * discarded.
     */
    static AssetInstaller createFailoverState(OcInstallState controller) {
        OcInstallState.isSupported();
        return new OcInstaller(controller);
    }

    /**
     * A dispatcherId of 0 adds no extra to the bind intent. vpnService stays null until
     * vpnConnection reports the connection, so callers that check it right after this call still
     * see null.
     */
    private void bindVpnService(long dispatcherId) {
        log.debug("bindOCVPNService, dispatcherId:"+dispatcherId);
        Intent i = new Intent(this, OCVPNService.class);
        i.setAction("com.pelvitec.asimov.ocengine.OCVPNService");
        if (dispatcherId > 0) {
            i.putExtra("KEY_DISPATCHER_ID", dispatcherId);
        }
        bindService(i, vpnConnection, Context.BIND_AUTO_CREATE);
        // Recorded even when it is 0, so the last requested dispatcher is kept.
        this.dispatcherId = dispatcherId;
        vpnBound = true;
    }

    long dispatcherId ;

    /**
     * Static entry point that only logs when debug is enabled and then records the request in
     * StatisticService.
     */
    public static void notifySuspiciousRequest(int dispatcher_id,String app_name, String domain, int categoryId, String suspicious){
        if(TaggedLogger.isDebugEnabled())
            log.debug("notifySuspiciousReq app:"+app_name+ " host:"+domain + " datatype:"+ categoryId + " filter:"+suspicious);
        StatisticService.getInstance().addSuspiciousReq(dispatcher_id, app_name, domain, categoryId, suspicious);
    }

    /**
     * Same pattern as notifySuspiciousRequest. The port and protocol are passed on unchanged as
     * shorts.
     */
    public static void notifyAppTrafficProfile(int dispatcher_id,String app_name, String domain, int categoryId, short port, short protocol, int bandwidth){
        if(TaggedLogger.isDebugEnabled())
        log.debug("notifyAppTrafficProfile app:"+app_name+ " host:"+domain + " datatype:"+ categoryId +
                " port:"+port + " protocol:"+protocol + " bytes:"+ bandwidth);
        StatisticService.getInstance().addAppTrafficProfile(dispatcher_id, app_name, domain, categoryId, port, protocol, bandwidth);
    }

    /**
     * Builds one IntentFilter holding every given action and registers on the application context.
     * The overridden unregisterReceiver uses that same context, which keeps registration and
     * removal matched.
     */
    private void registerActions(BroadcastReceiver broadcastReceiver, String ...action) {
        final IntentFilter intentFilter = new IntentFilter();
        for (String actions : action) {
            intentFilter.addAction(actions);
        }
        getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Reads the bundle keys written by notifyPrivacyEvent. A missing id defaults to -1 and a
     * missing suspicious flag defaults to false.
     */
    static void showPrivacyNotification(OCEngineService service, Bundle bundle) {
        AppMgr.getInstance(TYPE.Privacy)
                .notificationPrivacy(service, bundle.getString("key_app_name"), bundle.getString("key_domain_name"),
                        bundle.getInt("key_disp_id", -1), bundle.getInt("key_orig_id", -1),
                        bundle.getBoolean("key_suspicious", false));
    }

    /**
     * Rebroadcasts the URL under the same extra key that notifyInstallerUpdateUrl used to build
     * its message.
     */
    static void broadcastUpdateUrl(OCEngineService service, String url) {
        Intent intent = new Intent("com.pelvitec.asimov.UPDATE_URL_CHANGED");
        intent.putExtra("installer_update_url", url);
        service.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Sends the failover message over a temporary control socket, retrying up to 5 times.
     * @return true if it is sent successfully. false otherwise.
     */
    private boolean sendFloMessageWithRetry(ControlAction action) {
        // Each attempt opens a fresh control connection under socketLock, and the finally block
        // closes it whether or not the send succeeds. After an IOException the wait grows as
        // 1000*(i+1) ms, that is 1, 2, 3, 4 and 5 s, for up to 15 s in total. That wait runs
        // outside the lock and also follows the last failed attempt.
        boolean sent = false;
        if( TaggedLogger.isDebugEnabled()){
            log.debug("using temp socket to send FLO message");
        }
        final int n = 5;
       for(int i=0; i<n; i++){
           synchronized (socketLock){
               ControlConnection socket = null;
               try{
                   socket=ControlConnection.create();
                   socket.connect();
                   socket.sendFailover(action);
                   return true;
               }catch(IOException ex){
                   if( TaggedLogger.isDebugEnabled()){
                       log.debug("Failed to send failover message: "+ ex.getMessage());
                   }
               }finally {
                   ControlConnection.closeSocket(socket);
               }

           }
           int waitTime = 1000*(i+1);
           if( TaggedLogger.isDebugEnabled())
               log.debug("Retrying in " + waitTime+"ms");

           // An interrupt only ends the current wait, and the loop continues with the next
           // attempt.
           try {
               Thread.sleep(waitTime);
           } catch (InterruptedException e) {
               //ok
           }
       }//end for

        // Reached only after all five attempts have failed, so the method returns false.
        return sent;
    }



    /**
     * Sends only when OCEngine.isOC1UP() is false, and otherwise returns false without trying. A
     * failed first round triggers a possible controller repair and then a second round, for up to
     * 10 attempts and about 30 s of waiting.
     */
    private boolean sendFloMessage(ControlAction action, String actionName){
        if( TaggedLogger.isInfoEnabled())
            log.info("Try to send FLO message with action : "+ actionName);
        boolean sent = false;
        if( !OCEngine.isOC1UP()){
            //Try to send message 5 times at most (using temp socket). If all attempts fail,
            //try to restart OC Controller and try to send the message again 5 times.
            sent = sendFloMessageWithRetry(action);

            if(!sent){
                if( TaggedLogger.isInfoEnabled()){
                    log.info("Failed to send FLO after 5 retries");
                }
                //Restart OC Controller to repair
                if( TaggedLogger.isDebugEnabled()){
                    log.debug("Trying to restart OC Controller");
                }


                // The repair runs only when a controller manager exists and the controller is
                // reported not alive.
                synchronized (socketLock) {
                    if(ocdProcess!=null){
                        if( !OcInstallState.isControllerAlive()){
                            //force restart
                            ocdProcess.hasOpenChannelPermission();
                        }
                    }
                }
                sent=sendFloMessageWithRetry(action);
                if(!sent){
                    if( TaggedLogger.isWarnEnabled() )
                        log.warn("Failed to send FLO message to OC Controller");
                }
            }
        }

        return sent;
    }

    /**
     * Compares class names against every running service the ActivityManager reports.
     * Integer.MAX_VALUE keeps the list from being truncated.
     */
    public static boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) AppContext.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counterpart of createFailoverState that returns an OcRunner for the controller. The
     * isSupported result is again discarded.
     */
    static ControllerManager createControllerManager(OcInstallState controller) {
        OcInstallState.isSupported();
        return new OcRunner(controller);
    }

    /**
     * Reads the keys written by notifyOutConnection. A missing port defaults to 0 and a missing id
     * defaults to -1.
     */
    static void showProfilingNotification(OCEngineService service, Bundle bundle) {
        AppMgr.getInstance(TYPE.Profiling)
                .notificationProfiling(service, bundle.getString("key_app_name"), bundle.getString("key_domain_name"),
                        bundle.getString("key_ipaddress"), bundle.getInt("key_port", 0), bundle.getInt("key_disp_id", -1),
                        bundle.getInt("key_orig_id", -1), bundle.getBoolean("key_clq", false));
    }

    /**
     * Forwards the screen state to DataBlocker and turns foreground-app monitoring on or off.
     * screenMonitor must already have been set by startOCEngine.
     */
    public static void screenStateChanged(boolean screenOn) {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("screenStateChanged : " + screenOn);
        }
        DataBlocker.getInstance().setScreenState(screenOn);
        screenMonitor.setMonitoring(screenOn);
    }

    /**
     * Returning null means clients cannot bind to this service, so it runs only through
     * startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isStarted() {
        return started;
    }

	public static void setTerminateOnDestroy() {
        terminateRequested = true;
    }

    /**
     * Calls startOCEngine only when a start is not already in progress. If it throws, the error is
     * logged and z7ClientStarted stays false. An early return from startOCEngine still leaves the
     * flag true.
     */
    static void startClient(OCEngineService service) {
        if (TaggedLogger.isTraceEnabled()) {
            log.trace("[startClient] z7ClientStarted: " + service.z7ClientStarted + ", OCEngineStarted: "
                    + service.ocEngineStarted + ", OCEngineStarting: " + service.ocEngineStarting);
        }
        try {
            if (!service.ocEngineStarting) {
                service.startOCEngine();
            }
            service.z7ClientStarted = true;
        } catch (Throwable e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.error(ClientEngine.class.getSimpleName() + " init failed", e);
            }
        }
    }

    /**
     * Logs event code 1 before it tries to register. It returns null when addGpsStatusListener
     * returns false or throws, and onDestroy checks for null before it removes the listener.
     */
    private GpsStatusListener createGpsListener() {
        GpsStatusListener listener = GpsStatusListener.getInstance();
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 1, false);
        try {
            if (!lm.addGpsStatusListener(listener)) {
                if (TaggedLogger.isErrorEnabled()){
                    log.error("LocationManager register GPS listener failed with false return");
                }
                listener = null;
            }
        } catch (SecurityException | UnsupportedOperationException ex) {
            // Apps targeting Android 11+ get UnsupportedOperationException from the GpsStatus API.
            if (TaggedLogger.isErrorEnabled()){
                log.error("LocationManager add listener failed as ACCESS_FINE_LOCATION permission is not present " + ex.toString());
            }
            listener = null;
        }
        return listener;
    }

    /**
     * In failover it only sets restart reason 3 and stops. Otherwise the steps are fixed: record
     * versions, start the monitor thread, bind the VPN, start the native engine with device and
     * connection data, then install the CA. A package-info or CA failure sets reason 7 and stops
     * with ocEngineStarting left false, so startClient may try again.
     */
    final void startOCEngine() {
        boolean inFailover = OcRestartState.isOCEngineInFailover();
        if( TaggedLogger.isInfoEnabled()) {
            log.info("[RF]: OCEngine is in failover:" + inFailover);
        }

        if (inFailover) {
            OCEngine.SetOCEngineLatestRestartReason(3);
            // We're probably in the middle of non intrusive failover, so just stop again.
            stopSelf();
        }
        else {
        if( TaggedLogger.isTraceEnabled()){
            log.trace("[startOCEngine] OCEngineStarted: "+ ocEngineStarted + ", OCEngineStarting: "+ ocEngineStarting);
        }
        // record current client, OS version
        ClientState.checkClientVersion();
        ClientState.checkOsVersion();

        // The device id stays null when no TelephonyManager is available, and null is passed on to
        // the native start.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        if(tm != null)
            imei = tm.getDeviceId();

        monitorThread = new MonitorThread();
        monitorThread.start();


        // The long address and the encoded token both come from the same connection-parameter
        // address.
        long macAddr = SettingsFileStore.addressToLong(ClientEngine.getInstance().getConnectionParams().getAddress());
        String encodedBleID = CryptoUtil.encodeXoredToken(ClientEngine.getInstance().getConnectionParams().getAddress().getValue());
        String trafficKey = ClientEngine.getInstance().getConnectionParams().getTrafficKey();
        if( TaggedLogger.isInfoEnabled()){
            log.info("encodedId "+ encodedBleID);
        }

        //bind vpn service
        bindVpnService(0);

        OCVPNService.loadGlobalOptSetting();

        if(TaggedLogger.isInfoEnabled())
            log.info("Native OCEngine starting..");
        long install_time = 0;

        // firstInstallTime is passed to the native engine. If the service's own package cannot be
        // found, startup is abandoned.
        try {
            final PackageManager pm = getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            install_time = pi.firstInstallTime;
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("firstInstallTime: " + install_time);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.error("Get package info failed. Stopping self...");
            }
            OCEngine.SetOCEngineLatestRestartReason(7);
            stopSelf();
            return;
        }

        OCEngine.startOCEngine(this, imei, macAddr, encodedBleID, trafficKey, Build.MODEL, install_time);

        if (!CaManager.getInstance().installCa()) {
            if (TaggedLogger.isErrorEnabled()) {
                log.error("Installation CA trusted cert failed. Stopping self...");
            }
            OCEngine.SetOCEngineLatestRestartReason(7);
            stopSelf();
            return;
        } else {
			// The status is true only when the VPN UI is available and the CA certificate is not
			// invalid, for example available=true and invalid=false gives true.
			boolean isDisabledTrusted = CaManager.getInstance().isVpnUiAvailable()
                    && !CaManager.getInstance().isCaCertInvalid() ? true : false;
			OCEngine.setOCRootCAStatus(isDisabledTrusted);
		}

        // Created only after a successful CA install, so screenStateChanged has a monitor from
        // this point on.
        screenMonitor = new ForegroundAppMonitor(getApplicationContext());
        screenMonitor.start();
            ocEngineStarting = true;
        }
    }


    /**
     * The default of -1 stands for unset or non-integer and leaves the engine as it is. A value of
     * 0 disables the engine and any positive value enables it, for example 2 enables it.
     */
    final void applyOpenChannelSetting() {
        // Ensure that we apply the initial state of the OC Engine.
        int value = Settings.Secure.getInt(getContentResolver(),
                "openchannel_enabled", -1);
        if (value < 0) {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("Property openchannel_enabled not set, or not integer");
            }
        } else {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("openchannel enabled property = " + String.valueOf(value));
            }
            if (value == 0) {
                OCEngine.userDisableOC();
            } else {
                OCEngine.userEnableOC();
            }
        }
    }

    /**
     * An empty message with what 0 asks the handler thread to publish status.
     */
    public final void sendStatusUpdate() {
        engineHandler.sendEmptyMessage(0);
    }

    public final void setSessionState(int state){
        monitorThread.updateState(state);
    }

    /**
     * Packs the connection into a Bundle and posts what 3, so the work runs on the handler thread
     * and not on the native caller's thread.
     */
    public final void notifyOutConnection(int dispatcher_id,int pid, int uid,
                                          String packageName, String domain,String ip, short port, boolean clq) {
        log.info("notifyOutConnection "+ packageName + " "+domain);
        Bundle args = new Bundle();
        args.putInt("key_disp_id", dispatcher_id);
        args.putInt("key_orig_id", pid);
        args.putInt("key_app_id", uid);
        args.putString("key_app_name", packageName);
        args.putString("key_domain_name", domain);
        args.putString("key_ipaddress", ip);
        // port is a signed short, so it is masked to its unsigned 16-bit value before it goes
        // into the bundle.
        args.putInt("key_port", port & 0xFFFF);
        args.putBoolean("key_clq", clq);
        Message msg = Message.obtain(engineHandler.getHandler(), 3);
        msg.setData(args);
        msg.sendToTarget();
    }

    /**
     * Posts what 2, and the cookie flag travels as key_suspicious for showPrivacyNotification.
     */
    public final void notifyPrivacyEvent(int dispatcher_id, int pid, int uid, String packageName, String domain, boolean cookie) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("notificationPrivacy " + packageName + " " + domain);
        }
        Bundle args = new Bundle();
        args.putInt("key_disp_id", dispatcher_id);
        args.putInt("key_orig_id", pid);
        args.putInt("key_app_id", uid);
        args.putString("key_app_name", packageName);
        args.putString("key_domain_name", domain);
        args.putBoolean("key_suspicious", cookie);
        Message msg = Message.obtain(engineHandler.getHandler(), 2);
        msg.setData(args);
        msg.sendToTarget();
    }

    /**
     * A data category has been blocked.
     */
    public final void notifyDataBlocked(int dispatcher_id,String app_name, String domain_name, int categoryId) {
        if( TaggedLogger.isDebugEnabled()){
        log.debug("notifydataBlocked app:"+app_name+ " host:"+domain_name + " datatype:"+ categoryId );
    }
        StatisticService.getInstance().addDcBlocked(dispatcher_id, app_name, domain_name, categoryId);
        final String displayCookie = this.getString(R.string.key_privacy_notification_setting);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(displayCookie, true)) {
            String dataCategory = "";
            DataCategory category = DataCategory.fromCode(categoryId);
            if(category != null)
                dataCategory = category.getLabel();
            Message msg2 = Message.obtain(engineHandler.getHandler(), 4, dataCategory);
            msg2.sendToTarget();
        }
    }

    /**
     * A suspicious cookie for the domain has been blocked.
     */
    public final void notifySuspiciousCookieBlocked(int dispatcherId,  String appName, String domainName, String domain, String cookie, int categoryId) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("notifySuspiciousCookieBlocked app:" + appName + " host:" + domainName + " domain:" + domain + " match:" + cookie + " dataCategory:" + categoryId);
        }
        StatisticService.getInstance().addCookieBlocked(dispatcherId, appName, domainName, domain.isEmpty() ? SystemUtils.getDomain(domainName) : domain, cookie);
        StatisticService.getInstance().addDcBlocked(dispatcherId, appName, domainName, categoryId);
        final String displayCookie = this.getString(R.string.key_privacy_notification_setting);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(displayCookie, true)) {
            Message msg2 = Message.obtain(engineHandler.getHandler(), 4, "trackers");
            msg2.sendToTarget();
        }
    }
    /**
     * Opens the VPN tunnel for the dispatcher, binding the VPN service first if it is not connected.
     */
    public final void setVpnConnected(long dispatcherId, boolean enable){
        if( vpnService == null){
            log.error("OCVPNService not running");
            bindVpnService(dispatcherId);
        }else{
            this.dispatcherId = dispatcherId;
            vpnService.postOpenVpnTun(dispatcherId, enable);
        }
    }

    /**
     * Uses what 1 with the URL in a Bundle, which the handler later reads under
     * installer_update_url.
     */
    public final void notifyInstallerUpdateUrl(final String url) {
        final Message msg = new Message();
        final Bundle args = new Bundle();

        args.putString("installer_update_url", url);
        msg.what = 1;
        msg.setData(args);

        engineHandler.sendMessage(msg);
    }

    /**
     * While the VPN service is unbound it binds without a dispatcher id and does not forward
     * enable.
     */
    public final void setVpnMode(boolean enable){
        if( vpnService == null){
            log.error("OCVPNService not running");
            bindVpnService(0);
        }else{
            vpnService.postCloseVpnTun(5, enable);
        }
    }

	/**
	 * Returns false while no VPN service is connected, and otherwise returns that service's
	 * answer.
	 */
	public final boolean protectSocket(Socket sock) {
		log.debug("protectFileDescriptor for java socket,");

		if( vpnService == null) {
			log.warn("OCVPNService not running");
			return false;
		} else {
			return vpnService.protectSocket(sock);
		}
	}

	/**
	 * Same behaviour as protectSocket, but for a raw file descriptor.
	 */
	public final boolean protectFileDescriptor(int fdArr) {

       log.debug("protectFileDescriptor, fdArr:"+fdArr);

        if( vpnService == null) {
            log.warn("OCVPNService not running");
            return false;
        } else {
            return vpnService.protectFileDescriptor(fdArr);
        }
	}

    /**
     * Returns true only when the poll service is bound and setBlocked does not throw. A
     * RemoteException is printed and the method returns false.
     */
    public final boolean sendPollStatus(boolean blocked) {
        if (pollService != null) {
            try {
                pollService.setBlocked(blocked);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public final boolean isEngineRunning(){
        return ocController.isOcdRunning();
    }

    public final boolean isControllerRunning(){
        return OcInstallState.isSupported();
    }

    /**
     * The order matters. The open-channel setting and the transport start come before receiver
     * registration. ocEngineStarted is set before SMS delivery. Reconnecting and optimization
     * scheduling come last, once every listener is in place.
     */
    public final void onNativeEngineStartComplete() {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("On nativeEngineStartComplete..");
        }
        synchronized (receiverLock) {
	        applyOpenChannelSetting();
            ClientEngine transportCore = ClientEngine.getInstance();
            transportCore.start();

          registerActions(batteryReceiver,Intent.ACTION_BATTERY_CHANGED);
	        registerActions(networkReceiver, ConnectivityManager.CONNECTIVITY_ACTION);
	        registerActions(screenStateReceiver, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);
	        registerActions(vpnStateReceiver, "vpn.connectivity");
            registerActions(timezoneReceiver, Intent.ACTION_TIMEZONE_CHANGED);
            StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 3, false);

            // Listen for service, call and data connection state changes
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyStateMonitor signalStateListener = TelephonyStateMonitor.getInstance();
            signalStateListener.registerConnectivityReceiver(this.getApplicationContext());
            // One listener receives service, call, data-connection and data-activity changes.
            // onDestroy removes it with LISTEN_NONE.
            tm.listen(signalStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE
                            | PhoneStateListener.LISTEN_CALL_STATE
                            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                            | PhoneStateListener.LISTEN_DATA_ACTIVITY
            );
            phoneStateListener = signalStateListener;

            this.gpsListener = createGpsListener();
	        // Set only after every registration above has run, so onDestroy unregisters a complete
	        // set.
	        receiversRegistered = true;
	        if( TaggedLogger.isInfoEnabled()){
	        log.info("Receivers registered");
	        }
	        // Perform an initial state update of the receivers.
	        networkReceiver.onReceive(this.getApplicationContext(), new Intent());
	        if( TaggedLogger.isInfoEnabled()){
	        log.info("OCEngine initialized");
	        }
	        OCEngine.onInit();
	        engineHandler.postRunnable(updateCallback);
            // Report initial screen state
            PowerManager powerManager =(PowerManager) OCEngineService.this.getSystemService(Context.POWER_SERVICE);
            // The same screen state goes to the native engine, to the Java side and to the event
            // log as code 0.
            OCEngine.screenStateChanged(powerManager.isScreenOn());
            screenStateChanged(powerManager.isScreenOn());
            StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 0, powerManager.isScreenOn());
	        ocEngineStarted = true;

	        if(ocController !=null)
	        	ocController.setRestartPending(ocEngineStarted);
            transportCore.getConnectionManager().onEngineStarted();
            if (z7ServiceLogId != 0) {
                OCEngine.reportZ7ServiceLog(z7ServiceLogId, ReportCategory.OS.getCode(),
                        LifecycleEvent.BOOTED.getCode(), null, null);
                z7ServiceLogId = 0;
            }
            // Deliver SMS notifications queued before the engine started
            for (SmsNotification msg : pendingSms) {
                ClientEngine.getInstance().onSmsNotification(msg);
            }
            pendingSms.clear();
            // Poll media playback state every 500 ms
            AudioManager audioManager = (AudioManager)OCEngineService.this.getSystemService(Context.AUDIO_SERVICE);
            // The Timer runs MusicActivityMonitor at once and then every 500 ms. It is not kept in
            // a field, so it lasts until the process ends.
            Timer musicTimer = new Timer();
            StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 2, false);
            musicTimer.schedule(new MusicActivityMonitor(OCEngineService.this, audioManager), 0, 500);
            if (TaggedLogger.isInfoEnabled()) {
                log.info("Media status checking started");
            }
            // In client-only mode the relay connection is skipped.
            if (!ClientEngine.clientOnly) {
                ClientEngine.getInstance().reconnect();
            } else if (TaggedLogger.isInfoEnabled()) {
                log.info("Do not connect to relay since it's client only");
            }
            // Schedule optimization periods
            if (vpnService != null) {
                OptimizationConditionControl.getInstance().start(vpnService);
            } else {
                if (TaggedLogger.isWarnEnabled()) {
                    log.warn("Do not schedule OptimizationPeriod since mVPNService is null");
                }
            }

            ActiveQoeMonitor.getInstance().startMonitoring();
        }
    }

    /**
     * Checks the current state first, so repeated calls do not start monitoring twice.
     */
    public final void startMonitorThread() {
        if (!monitorThread.isMonitoring()) {
            monitorThread.startMonitoring();
        }
    }

    public final void stopMonitorThread() {
        if (monitorThread.isMonitoring()) {
            monitorThread.stopMonitoring();
        }
    }

    /**
     * Sends STOP through the failover path, including retries and controller repair.
     */
    public final boolean sendStopMessage() {
        return sendFloMessage(ControlAction.STOP, "STOP");
    }

    /**
     * Under socketLock it returns false when failoverState is null, and otherwise returns the
     * result of installTcpdump.
     */
    public final boolean isFailoverReady() {
        boolean ready = false;
        synchronized (socketLock) {
	    ready = (failoverState != null && failoverState.installTcpdump());
	}
        return ready;
    }

    /**
     * Returns silently when any of the three collaborators is null. installOcd runs only if
     * checkOcdBinaries passes, and the upgrade is announced only when both succeed.
     */
    public final void checkOcdUpgrade() {
        if(failoverState == null || ocdProcess == null || ocController == null)
            return;

        if (ocController.checkOcdBinaries() && failoverState.installOcd()){
            ocdProcess.isSupported();
            OCEngine.notifyOcdUpgraded();
        }
    }


    /**
     * An explicit component means only DownloaderService handles this intent, and force_download
     * is always true.
     */
    public final void startPackageDownload() {
        Intent downloadActivityIntent = new Intent("com.pelvitec.asimov.DOWNLOAD_PACKAGE");
        downloadActivityIntent.setClass(this, DownloaderService.class);
        downloadActivityIntent.putExtra("force_download", true);
        startService(downloadActivityIntent);
    }

    /**
     * While the VPN service is unbound this only logs.
     */
    public final void shutdownVpnTunnel() {
        log.debug("shutdownVPNTunCallback");

        if( vpnService == null) {
            log.warn("OCVPNService not running");
        } else {
            vpnService.wakeWaiters();
        }
    }

     public final boolean isFloConnected() {
        return failoverState.isSupported();
    }

    /**
     * Goes foreground with id 123 only when the helper returns a notification. The dispatcher is
     * built before the init task is posted to it. The settings observer's Handler is created on
     * the main thread that runs onCreate.
     */
    @Override
    public void onCreate() {
        if( TaggedLogger.isInfoEnabled()){
            log.info("[onCreate] z7ClientStarted: " + z7ClientStarted);
        }

        super.onCreate();

        Notification notification = NotificationHelper.showPersistent(this);
        if(notification!=null)
            startForeground(123, notification);

        new NotificationReceiver(this);
        batteryReceiver = new AsimovBatteryReceiver(OptimizationConditionControl.getInstance());
        ocController = new OcInstallState();

        // This must exist before onStartCommand runs, because every intent branch posts its task
        // here.
        engineHandler = new OCEngineHandler(this, SystemUtils.startHandlerThread("OCEngineService").getLooper(), log);

        /* Register observers to receive notification of setting changes */
	    openChannelObserver = new SettingsObserver(this, new Handler());
	    getContentResolver().registerContentObserver(Settings.Secure.getUriFor("openchannel_enabled"), true, openChannelObserver);
        Context ctx = AppContext.appContext;
        // The resource value is lowered by one before it is used as the level, so a value of 4
        // sets level 3.
        TaggedLogger.setLevel(ctx.getResources().getInteger(R.integer.settings_default_log_level)-1);
        OCEngineInitTask initTask = new OCEngineInitTask(this);
        // Posting at the front makes the init task run ahead of any task already queued.
        engineHandler.postAtFront(initTask);
        if( TaggedLogger.isInfoEnabled()){
            log.info("Service created");
        }
        if( TaggedLogger.isDebugEnabled()){
            log.debug("[onCreate] Trying to stop FakeService.");
        }

        // FakeService is stopped once this service is up. It is used to restart this service.
        stopService(new Intent(this, FakeService.class));
    }

    /**
     * Stop the OCEngine and schedule or delay the next service start.
     */
    @Override
    public void onDestroy() {
        OCEngine.SetOCEngineNormalStop(true);
        if (TaggedLogger.isInfoEnabled()) {
          log.info("[onDestroy]");
        }

        if (receiversRegistered) {
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(networkReceiver);
            unregisterReceiver(screenStateReceiver);
            unregisterReceiver(vpnStateReceiver);
            unregisterReceiver(timezoneReceiver);
            PhoneStateListener signalStateListener = this.phoneStateListener;
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(signalStateListener, PhoneStateListener.LISTEN_NONE);
            GpsStatusListener currentGpsListener = this.gpsListener;
            if (currentGpsListener != null) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                lm.removeGpsStatusListener(currentGpsListener);
            }
            receiversRegistered = false;
        }
        // Failover and an external stop both suppress the restart alarm below.
        boolean restartExpected = OcRestartState.isOCEngineInFailover();
        boolean stopByExternalCmd = ClientState.isStoppedByExternalCmd();
	    // Terminates only when terminateRequested is set. It uses terminateAll after an external
	    // stop and terminateOCEngine otherwise.
	    if(terminateRequested) {
            if (stopByExternalCmd) {
                OCEngine.terminateAll();
            }else{
                OCEngine.terminateOCEngine();
            }
        }

        AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        boolean restartEnabled = AppContext.appContext.getResources().getInteger(
                R.integer.service_restart_enabled) > 0 ? true : false;
        // only schedule when OCEngine is not in failover, am service exists, and restart is enable
        // and not stopped by external command
        if (restartExpected || (am == null) || (!restartEnabled && !restartOnDestroy) || stopByExternalCmd) {
            if( TaggedLogger.isInfoEnabled())
                log.info("Will not attempt to restart service. AlarmManager: " + am + " service_restart_enabled: " + restartEnabled + " Failover is active: " + restartExpected);
        } else {
            long msWait = 5000;
	        if (restartOnDestroy) {
	            msWait = 1000;
	        }
            // Restart OCEngine
            Intent intent = new Intent("scheduled_service_restart", null, this, FakeService.class);
            intent.putExtra("original_intent_action", "scheduled_service_restart");
            // Request code 2 with FLAG_ONE_SHOT lets the pending intent fire once. FLAG_IMMUTABLE
            // is required for PendingIntents on newer Android releases.
            PendingIntent pending = PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msWait, pending);
            if (TaggedLogger.isInfoEnabled()) {
                log.info("Restarting service in " + msWait + "ms");
            }
        }

        if (monitorThread != null) monitorThread.stopMonitoring();
        if (screenMonitor != null) screenMonitor.stopPolling();
        OCEngine.removePid();
        // Ensure observers are unregistered
        getContentResolver().unregisterContentObserver(openChannelObserver);
	    Process.killProcess(Process.myPid());
        super.onDestroy();
    }

    /**
     * Only the first matching extra is handled, because the checks are chained with else-if. Most
     * branches post a task to engineHandler. An intent with no recognized extra, or a null intent,
     * stops the service and sets a restart. The method always returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extrasBundle = intent.getExtras();
            if (TaggedLogger.isDebugEnabled()){
                log.debug("[onStartCommand] Intent: " + intent + ", extras: " + (extrasBundle == null ? "" : extrasBundle.keySet()));
            }

            if (intent.hasExtra("sms_trigger_payload")) {
                SmsTriggerTask task = new SmsTriggerTask(OCEngineService.this, intent);
                engineHandler.postRunnable(task);
            } else if (intent.hasExtra("pkg_action_payload")) {
                if (ocEngineStarted) {
                    String intentAction = intent.getStringExtra("pkg_action_payload");

                    Bundle bundle = intent.getExtras();
                    // A missing uid defaults to 0.
                    Integer uid = bundle.getInt(Intent.EXTRA_UID);
                    String package_name = bundle.getString("pkg_name");
                    final PackageChange action;
                    // EXTRA_REPLACING is checked first, so an add or remove that is part of an
                    // upgrade maps to REPLACED. PACKAGE_CHANGED also maps to REPLACED.
                    if (bundle.getBoolean(Intent.EXTRA_REPLACING, false)) {
                        action = PackageChange.REPLACED;
                    } else if ("android.intent.action.PACKAGE_ADDED".equals(intentAction)) {
                        action = PackageChange.ADDED;
                    } else if ("android.intent.action.PACKAGE_REMOVED".equals(intentAction)) {
                        action = PackageChange.REMOVED;
                    } else if ("android.intent.action.PACKAGE_REPLACED".equals(intentAction)) {
                        action = PackageChange.REPLACED;
                    } else if ("android.intent.action.PACKAGE_CHANGED".equals(intentAction)) {
                        action = PackageChange.REPLACED;
                    } else {
                        action = PackageChange.UNKNOWN;
                    }

	                // The removal half of an upgrade is dropped. The matching ADDED intent, which
	                // also carries EXTRA_REPLACING, still posts a REPLACED task.
	                if (action == PackageChange.REPLACED && "android.intent.action.PACKAGE_REMOVED".equals(intentAction)) {
		                //The package has just been removed so that it can be replaced by its upgrade.
                        if (TaggedLogger.isDebugEnabled()) {
                            log.debug("package:" + package_name + " has been removed because of upgrading");
                        }
	                } else {
		                if (TaggedLogger.isDebugEnabled ()) log.debug(action + ": " + package_name + "(" + uid + ")");
		                PackageUpdateTask task = new PackageUpdateTask(OCEngineService.this, action, package_name, uid);
		                engineHandler.postRunnable(task);
	                }
                } else {
                    if( TaggedLogger.isInfoEnabled()){
                        log.info("Package action ignored, OCEngine is not started");
                    }
                }
            } else if(intent.hasExtra("pkg_reinstall")){
                if( TaggedLogger.isDebugEnabled()){
                    log.debug("Starting check for OCD reinstall...");
                }
                // Restart reason 1 and a normal stop are recorded before the reinstall check is
                // queued.
                OCEngine.SetOCEngineLatestRestartReason(1);
                OCEngine.SetOCEngineNormalStop(true);
                ReinstallCheckTask task = new ReinstallCheckTask(OCEngineService.this);
                engineHandler.postRunnable(task);
	        } else if (intent.hasExtra("upgrade_file")) {
                    // This runs on its own thread and not on the engine handler, so it is not
                    // serialized with the other tasks.
                    DeleteUpgradeTask dt = new DeleteUpgradeTask(OCEngineService.this, intent);
				    Thread t = new Thread(dt);
				    t.start();
            } else if(intent.hasExtra("msisdn_validation")){
                boolean validated = intent.getBooleanExtra("msisdn_validation", false);
                if(TaggedLogger.isInfoEnabled()){
                    log.info("Validation succeeded: "+validated);
                }
                // Only a true result acts. It clears the pending validation, resets the transport
                // clean-up preference and queues the failover task.
                if(validated){
                    validationPending = false;
                    PreferenceStore.putBoolean("cleanUpTransportSettings", false);
                    MsisdnFailoverTask failoverTask = new MsisdnFailoverTask(this);
                    engineHandler.postRunnable(failoverTask);
                }
            }else if(intent.hasExtra("imsi_ready")){
                DelayedStartTask task = new DelayedStartTask(OCEngineService.this);
                engineHandler.postRunnable(task);
            }else if(intent.hasExtra("boot_completed")){
                OCVPNService.saveLatestVpnStatus(2, 4);
                BootCompletedTask task = new BootCompletedTask(this);
                engineHandler.postRunnable(task);
            }else if (intent.hasExtra("external_run")) {
                int extraRunAction = intent.getIntExtra("external_run", -1);
                boolean stopped = ClientState.isStoppedByExternalCmd();
                // Action 0 stops the engine only if it is not already externally stopped and its
                // start has completed. It then sets the external-stop flag and reason 2, so
                // onDestroy will not schedule a restart. Action 1 only clears the flag.
                if (extraRunAction == 0) {
                    if (TaggedLogger.isInfoEnabled()) {
                        log.info("OCEngine was terminated from external when now stopped is: " + stopped);
                    }
                    if (stopped) {
                    //ignore it
                    }else if(!ocEngineStarted) {
                        if (TaggedLogger.isInfoEnabled()) {
                            log.info("ignoring terminating request when OCEngine has not been started completely");
                        }
                    } else {
                        ClientState.setStopByExternalCmd(true);
                        OCEngine.SetOCEngineLatestRestartReason(2);
                        stopSelf();
                    }
                } else if (1 == extraRunAction) {
                    if (TaggedLogger.isInfoEnabled()) {
                        log.info("OCEngine was recovered from external when now stopped is: " + stopped);
                    }
                    if (stopped) {
                        ClientState.setStopByExternalCmd(false);
                    }
                } else {
                    if (TaggedLogger.isErrorEnabled()) {
                        log.error("unsupported param of EXTERNAL_RUN_ACTION");
                    }
                }
            } else if(intent.hasExtra("external_set")) {
                if (intent.getBooleanExtra("external_set", false)) {
                    int debugCollect = intent.getIntExtra("debug_collect", -1);
                    int debugUpload = intent.getIntExtra("debug_upload", -1);
                    // Both values must lie in the range -1 to 1. For example a collect value of 2
                    // is rejected, while -1 and 1 are accepted.
                    if (debugCollect < -1
                            || debugCollect > 1
                            || debugUpload < -1
                            || debugUpload > 1) {
                        if (TaggedLogger.isInfoEnabled()) {
                            log.info("update setting failed as IntExtra unaccepted: " + debugCollect + "," + debugUpload);
                        }
                    } else {
                        if (TaggedLogger.isDebugEnabled()) {
                            log.debug("OCEngine update debug data setting with debug_collect_enable:" + debugCollect + "debug_upload_enable:" + debugUpload);
                        }
                        OCEngine.updateDebugDataSettings(debugCollect, debugUpload);
                    }
                }
            } else if (intent.hasExtra("fakeservice")) {
                NetworkRefreshTask task = new NetworkRefreshTask(this);
                engineHandler.postRunnable(task);
            }else {
                if( TaggedLogger.isDebugEnabled())
                    log.debug("OCEngine was started not by FakeService.");
                // An intent with no recognized extra stops the service, and onDestroy then
                // schedules a restart in 1000 ms.
                restartOnDestroy = true;
                OcRestartState.setRestartExpected();
                stopSelf();
            }
        } else {
            if( TaggedLogger.isWarnEnabled())
                log.warn("Intent is null");
            // A null intent is treated the same way, with restart reason 7.
            restartOnDestroy = true;
            OCEngine.SetOCEngineLatestRestartReason(7);
            stopSelf();
        }

        // Make sure FakeService is stopped.
        if(isServiceRunning(FakeService.class)){
            if( TaggedLogger.isDebugEnabled()){
                log.debug("[onStartCommand] Trying to stop FakeService.");
            }
            stopService(new Intent(this, FakeService.class));
        }
        return START_STICKY;
    }

    /**
     * Unregisters through the application context, which matches how registerActions registered
     * the receiver.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void unregisterReceiver(final BroadcastReceiver receiver) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("::unregisterReceiver() Unregister receiver " + receiver);
        }
        getApplicationContext().unregisterReceiver(receiver);
    }
}
