/*
 * Runs the device's VPN tunnel for the engine. It builds a tun interface with VpnService.Builder,
 * hands its raw file descriptor to OCEngine, and reports each status change three ways: as a
 * broadcast, as a saved preference pair and as a telemetry event. postOpenVpnTun and
 * postCloseVpnTun queue tasks on one handler thread, created in onCreate, so requests posted in
 * order run one after another. Feature flags are kept in static volatile fields. Each setter
 * writes its flag through to the app's private SharedPreferences, and loadGlobalOptSetting reads
 * them all back. Addresses found by the interface scans sit in static fields that every
 * establishVpnTun call refreshes.
 */
package com.pelvitec.asimov.ocengine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.pelvitec.asimov.shell.ShellExecutor;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.telemetry.LifecycleEvent;
import com.pelvitec.telemetry.ReportCategory;
import com.pelvitec.util.SystemUtils;
import com.pelvitec.util.TelephonyStateMonitor;
import com.pelvitec.vpnui.activity.AppEvents;
import com.pelvitec.vpnui.activity.OCLauncherActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OCVPNService extends VpnService {
    /**
     * Shared by all instances. It is set only when isSamsungLegacyDevice passes, from net.dns1 or
     * else net.dns2, and establishVpnTun adds it as the tun's DNS server in that case.
     */
    public static String redirectDnsAddr = null;

    static final TaggedLogger log = TaggedLogger.getInstance(OCVPNService.class);

    /**
     * These defaults serve twice: as the starting values of the flags below and as the fallbacks
     * in loadGlobalOptSetting when a key is absent.
     */
    private static boolean defaultServerSslEnabled = false;
    private static boolean defaultAppProfileEnabled = false;
    private static boolean defaultSafeBrowserEnabled = false;
    private static boolean defaultNewSafeBrowserEnabled = true;
    private static int defaultAdMode = 1;
    /**
     * The flags are volatile so that a write on one thread is visible to readers on others. Each
     * setter assigns its field before committing it to preferences.
     */
    private static volatile boolean serverSslEnabled = defaultServerSslEnabled;
    private static volatile boolean appProfileEnabled = defaultAppProfileEnabled;
    private static volatile boolean safeBrowserEnabled = defaultSafeBrowserEnabled;
    private static volatile boolean newSafeBrowserEnabled = defaultNewSafeBrowserEnabled;
    private static volatile boolean blockAllCookieEnabled = false;
    private static volatile int adBlockMode = defaultAdMode;

    /**
     * Holds the descriptor returned by Builder.establish, or null when no tunnel exists. Its int
     * fd is the number OCEngine receives, so it must stay open while the engine uses that number.
     */
    ParcelFileDescriptor vpnInterface = null;

    private NotificationManager notificationManager;
    private Handler handler; // The handler we need to send the task to
    /**
     * One instance for the whole life of the service, returned from onBind for the engine action.
     */
    private final IBinder serviceBinder = new ServiceBinder(this);
    
    /**
     * While this is zero, openVpnTunEx does nothing on its not-yet-open path. The same id is
     * passed to OCEngine when the tun opens and when failover starts.
     */
    long dispatcherId = 0;
    /**
     * Becomes true after a successful establish. closeVpnTun and onDestroy clear it.
     */
    boolean vpnOpened = false;

    /**
     * Prefers net.dns1 and falls back to net.dns2; if both are null, redirectDnsAddr becomes null.
     * On devices that fail the check, redirectDnsAddr is left unchanged.
     */
    public static void loadSystemDns() {
        if (isSamsungLegacyDevice()) {
            String dns1 = OCEngine.get_system_prop("net.dns1");
            String dns2 = OCEngine.get_system_prop("net.dns2");
            String redirect_dns = null;
            if (dns1 != null) {
                redirect_dns = dns1;
            } else if (dns2 != null) {
                redirect_dns = dns2;
            }

            redirectDnsAddr = redirect_dns;

            log.debug("System DNS1:" + dns1);
            log.debug("System DNS2:" + dns2);
            log.debug("redirectDNSAddr:" + redirectDnsAddr);
        }

    }

    /**
     * commit() writes synchronously, so the pair is stored before the caller goes on. Each call
     * overwrites both keys together.
     */
    public static void saveLatestVpnStatus(int state, int disable_code) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[saveLatestVPNStatus] vpn:" + state + " reason:" + disable_code);
        }
        SharedPreferences pref = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().
                putInt("KEY_LATEST_VPN_STATUS", state).
                putInt("KEY_LATEST_DISABLE_REASON", disable_code).
                commit();
    }

    /**
     * The broadcast carries no extras, so receivers can act only on the action string.
     */
    public static void notifyMobileDataConnected(Context context) {
        Intent intent = new Intent("com.pelvitec.asimov.ocengine.mobile_on");
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Chooses between reusing, establishing or refusing the tunnel. If the tunnel is already open,
     * it re-announces state 1, and with restart set it hands the existing fd to the engine again.
     * Otherwise, VpnService.prepare returns null once the user has granted VPN consent. With
     * consent, the method establishes a tun or adopts the one already there. Without consent, it
     * shows the enable notification and broadcasts state 2 with code 4.
     */
    static void openVpnTunEx(OCVPNService service, long newDispatcherId, boolean restart) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("openVPNTunEx, open state:" + service.vpnOpened);
        }
        if (service.vpnOpened) {
            service.broadcastVpnStatus(1, 0);
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("VPN is already open");
            }
            if (service.vpnInterface != null && restart) {
                service.onVpnTunOpened(service.vpnInterface.getFd());
            }
        } else {
            AppEvents.logContentView("VPN", "VPN_Request");
            Intent intent = VpnService.prepare(service);
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("OpenVPNTun, intent is " + intent + ", old dispatcherId: " + service.dispatcherId
                        + ", new dispatcherId: " + newDispatcherId);
            }
            // While dispatcherId is zero, the request is dropped with no broadcast, no
            // notification and no saved status.
            if (service.dispatcherId != 0) {
                if (intent == null) {
                    // Fresh establish. An error_code of 0 means success. Any other code, for
                    // example 6 when no address family could be configured or 4 when establish
                    // yields nothing, shows the notification and broadcasts state 2 with that
                    // code.
                    if (service.vpnInterface == null) {
                        if (TaggedLogger.isDebugEnabled()) {
                            log.debug("VPN Tun is not established, open it.");
                        }
                        int error_code = service.establishVpnTun();
                        service.vpnOpened = error_code == 0;
                        if (service.vpnOpened) {
                            service.onVpnTunOpened(service.vpnInterface.getFd());
                            service.broadcastVpnStatus(1, 0);
                        } else {
                            service.showNotification();
                            service.broadcastVpnStatus(2, error_code);
                        }
                    } else {
                        // An interface exists but the flag says closed. The flag is forced to true
                        // so that later calls take the already-open path.
                        if (!service.vpnOpened) {
                            if (TaggedLogger.isErrorEnabled()) {
                                log.error("mVPNOpened is false when interface is not null!");
                            }
                            service.vpnOpened = true;
                        }
                        // The existing fd goes to the engine again only on restart.
                        if (restart) {
                            service.onVpnTunOpened(service.vpnInterface.getFd());
                        }
                    }
                    if (service.vpnOpened) {
                        AppEvents.logContentView("VPN", "VPN_Setup");
                    }
                } else {
                    if (TaggedLogger.isDebugEnabled()) {
                        log.debug("Need prepare VPN service by UI");
                    }
                    service.showNotification();
                    service.broadcastVpnStatus(2, 4);
                }
            }
        }
    }

    /**
     * The in-memory flag changes first. Getters see the new value even if commit() returns false.
     */
    public static void setServerSsl(boolean enabled) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[saveServerSSLSetting] enabled:" + enabled);
        }
        serverSslEnabled = enabled;
        SharedPreferences pref = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putBoolean("KEY_SERVER_SSL_SETTING", enabled).commit();
    }

    /**
     * Decides by the presence of a colon alone: "a:b" counts as IPv6, a dotted quad does not, and
     * null returns false. establishVpnTun uses this to route each DNS server under its matching
     * address family.
     */
    private static boolean isIpv6Address(String addr) {
        if (addr == null) {
            return false;
        }
        if (addr.contains(":")) {
            return true;
        }
        return false;
    }

    /**
     * The same commit also stores the current time under KEY_AD_BLOCK_START_TIME, so every call
     * resets that timestamp, even if the mode is unchanged.
     */
    public static void setAdMode(int mode) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[setADMode] mode:" + mode);
        }
        adBlockMode = mode;
        SharedPreferences pref = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putInt("KEY_AD_BLOCK_SETTING", mode).putLong("KEY_AD_BLOCK_START_TIME", System.currentTimeMillis()).commit();
    }

    /**
     * The disable_reason extra is attached only for state 2 with a non-zero code. For example, (2,
     * 4) carries reason 4, while (2, 0) and (1, 0) carry none. State 1 reports STARTED. State 2
     * reports ENDED, with the code as a decimal string. Any other state is broadcast and saved but
     * not reported.
     */
    private void broadcastVpnStatus(int state, int disable_code) {
        Intent intent = new Intent("com.pelvitec.asimov.ocengine.vpnservice.notify");
        intent.putExtra("vpn_status", state);
        if (2 == state && disable_code != 0) {
            intent.putExtra("disable_reason", disable_code);
        }
        getApplicationContext().sendBroadcast(intent);
        saveLatestVpnStatus(state, disable_code);
        final long timestamp = System.currentTimeMillis();
        if (1 == state) {
            OCEngine.reportZ7ServiceLog(timestamp, ReportCategory.PROXY.getCode(), LifecycleEvent.STARTED.getCode(), null, null);
        } else if (2 == state) {
            OCEngine.reportZ7ServiceLog(timestamp, ReportCategory.PROXY.getCode(), LifecycleEvent.ENDED.getCode(), disable_code + "", null);
        }
    }


    /**
     * Follows the same write-through order as setServerSsl, under its own key.
     */
    public static void setAppProfile(boolean enabled) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[setAppProfileSetting] enabled:" + enabled);
        }
        appProfileEnabled = enabled;
        SharedPreferences pref = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putBoolean("KEY_APP_PROFILE_SETTING", enabled).commit();
    }

    /**
     * Passes the raw int fd rather than the ParcelFileDescriptor. Closing vpnInterface therefore
     * invalidates the number the engine holds.
     */
    private void onVpnTunOpened(int fd) {
        OCEngine.onVPNTunOpened(dispatcherId, fd);
    }


    public static void setSafeBrowser(boolean enabled) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[setSafeBrowserSetting] enabled:" + enabled);
        }
        safeBrowserEnabled = enabled;
        SharedPreferences pref = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putBoolean("KEY_SAFE_BROWSER_SETTING", enabled).commit();
    }

    public static boolean isServerSslEnabled() {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[getServerSSLEnabled] enabled:" + serverSslEnabled);
        }
        return serverSslEnabled;
    }

    public static void setNewSafeBrowser(boolean enabled) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[setNewSafeBrowserSetting] enabled:" + enabled);
        }
        newSafeBrowserEnabled = enabled;
        SharedPreferences pref = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putBoolean("KEY_NEW_SAFE_BROWSER_SETTING", enabled).commit();
    }

    public static boolean isAppProfileEnabled() {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[getAppProfileEnabled] enabled:" + appProfileEnabled);
        }
        return appProfileEnabled;
    }

    public static void setBlockAllCookie(boolean enabled) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[setBlockAllCookie] enabled:" + enabled);
        }
        blockAllCookieEnabled = enabled;
        SharedPreferences pref = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putBoolean("KEY_BLOCK_ALL_COOKIE_SETTING", enabled).commit();
    }

    public static boolean isSafeBrowserEnabled() {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[getSafeBrowserEnabled] enabled:" + safeBrowserEnabled);
        }
        return safeBrowserEnabled;
    }

    /**
     * Unlike the other setters, this keeps no field and no preference; the value goes straight to
     * OCEngine.
     */
    public static void setOcRootCaStatus(boolean enabled) {
        log.debug("setOCRootCAStatus:" + enabled);
        OCEngine.setOCRootCAStatus(enabled);
    }

    /**
     * Reads the same field as isBlockAllCookieEnabled; only the log text differs.
     */
    public static boolean isBlockAllCookie() {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[getBlockAllCookie] enabled:" + blockAllCookieEnabled);
        }
        return blockAllCookieEnabled;
    }

    public static boolean isNewSafeBrowserEnabled() {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[getNewSafeBrowserEnabled] enabled:" + newSafeBrowserEnabled);
        }
        return newSafeBrowserEnabled;
    }

    public static boolean isBlockAllCookieEnabled() {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[getBlockAllCookieEnabled] enabled:" + blockAllCookieEnabled);
        }
        return blockAllCookieEnabled;
    }

    /**
     * Replaces all six flags from preferences, using the static defaults for absent keys; cookie
     * blocking falls back to false. Each setter commits before returning, so reloading right after
     * a set yields the value just set.
     */
    public static void loadGlobalOptSetting() {
        SharedPreferences pref = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), Context.MODE_PRIVATE);
        serverSslEnabled = pref.getBoolean("KEY_SERVER_SSL_SETTING", defaultServerSslEnabled);
        appProfileEnabled = pref.getBoolean("KEY_APP_PROFILE_SETTING", defaultAppProfileEnabled);
        safeBrowserEnabled = pref.getBoolean("KEY_SAFE_BROWSER_SETTING", defaultSafeBrowserEnabled);
        newSafeBrowserEnabled = pref.getBoolean("KEY_NEW_SAFE_BROWSER_SETTING", defaultNewSafeBrowserEnabled);
        adBlockMode = pref.getInt("KEY_AD_BLOCK_SETTING", defaultAdMode);
        blockAllCookieEnabled = pref.getBoolean("KEY_BLOCK_ALL_COOKIE_SETTING", false);

        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[loadGlobalOptSetting]" +
                    " server_ssl_enabled:" + serverSslEnabled +
                    " app_profile_enabled:" + appProfileEnabled +
                    " safe_browser_enabled:" + safeBrowserEnabled +
                    " new_safe_browser_enabled:" + newSafeBrowserEnabled +
                    " block_all_cookie_enabled:" + blockAllCookieEnabled +
                    "ad_block_mode:" + adBlockMode);
        }
    }

    public static int getAdMode() {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[getADMode]:" + adBlockMode);
        }
        return adBlockMode;
    }


    /**
     * Results of the interface scans, overwritten on each establishVpnTun. Null means the last
     * scan found nothing that matched. The IPv6 prefix and interface name are only logged here.
     */
    private static String ipv6Address = null;
    private static String ipv4Address = null;
    private static Integer ipv6SubnetPrefix = null;
    private static String ipv6InterfaceName = null;

    /**
     * Returns 0 on success, 6 when neither IPv4 nor IPv6 could be configured, and 4 when establish
     * returned null or threw IllegalStateException. On success, vpnInterface holds the new
     * descriptor. Setting vpnOpened and passing the fd on are left to the caller, as openVpnTunEx
     * does.
     */
    final int establishVpnTun() {
        int error_code = 0;
        // An earlier descriptor is closed before a new one is built. Errors from that close are
        // logged and ignored so that they cannot stop the new establish.
        if (vpnInterface != null) {
            if (TaggedLogger.isWarnEnabled()) {
                log.warn("OCVPN has be established, close it in first. fd is:" + vpnInterface.getFd());
            }
            try {
                vpnInterface.close();
            } catch (Exception ee) {
                if (TaggedLogger.isDebugEnabled()) {
                    log.debugWithException("ignore setupVPNTun error when close interface ", ee);
                }
            }
        }
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("establishVPN");
        }
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession("Open Channel");
        int ipv4_enabled = 0;
        int ipv6_enabled = 0;
        String dns1 = OCEngine.get_system_prop("net.dns1");
        String dns2 = OCEngine.get_system_prop("net.dns2");
        boolean isSamsungLegacy = isSamsungLegacyDevice();
        // Here the previous redirectDnsAddr is kept when both properties are null, unlike
        // loadSystemDns, which sets it to null.
        if (isSamsungLegacy) {

            String redirect_dns = redirectDnsAddr;
            if (dns1 != null) {
                redirect_dns = dns1;
            } else if (dns2 != null) {
                redirect_dns = dns2;
            }
            redirectDnsAddr = redirect_dns;

            if (TaggedLogger.isInfoEnabled()) {
                log.info("System DNS1:" + dns1);
                log.info("System DNS2:" + dns2);
                log.info("redirectDNSAddr:" + redirectDnsAddr);
            }
        }
        // Both scans must run before the address checks below, because they refresh the static
        // ipv4Address and ipv6Address those checks read.
        findIpv4Interface();
        findIpv6Interface();
        if (isSamsungLegacy) {
            builder.addDnsServer(redirectDnsAddr);
        }
        // IPv4 is configured only when the scan found an rmnet or wlan IPv4 address and OCEngine
        // also reports IPv4.
        if (ipv4Address != null && OCEngine.have_ipv4() == true) {
            // On API 19 and 20 the tun takes the device's own IPv4 address as a /32. On other
            // levels it uses a fixed /32 address.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.addAddress(ipv4Address, 32);
            } else {
                builder.addAddress("192.168.0.2", 32);
            }
            // Each IPv4 DNS server gets its own /32 host route. DNS entries containing a colon are
            // routed in the IPv6 block instead.
            if (dns1 != null && !isIpv6Address(dns1)) {
                builder.addRoute(dns1, 32);
            }
            if (dns2 != null && !isIpv6Address(dns2)) {
                builder.addRoute(dns2, 32);
            }
            // Below Lollipop, the default route is split into two /1 halves that together cover
            // every IPv4 address. From Lollipop on, a single /0 route is used.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.addRoute("0.0.0.0", 1);
                builder.addRoute("128.0.0.0", 1);
            } else {
                log.debug("add route for 5.0 above, ipv4");
                builder.addRoute("0.0.0.0", 0);
            }
            ipv4_enabled = 1;
        } else {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("setupVPNTun,no IPV4");
            }
        }
        if (ipv6Address != null && OCEngine.have_ipv6() == true) {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("setupVPNTun,IPV6 detected");
            }
            // On 4.4.x, IPv6 is skipped and ipv6_enabled stays 0. A 4.4 device with only IPv6
            // therefore ends with error 6.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (TaggedLogger.isInfoEnabled()) {
                    log.info("Android 4.4.x detected,not support ipv6 network");
                }
            } else {
                // Sets a fixed /128 tun address, adds host routes for the IPv6 DNS servers, then
                // adds a ::/0 default route that captures all IPv6 traffic.
                builder.addAddress("2001:db8:3c4d:1:1::", 128);
                if (dns1 != null && isIpv6Address(dns1)) {
                    builder.addRoute(dns1, 128);
                }
                if (dns2 != null && isIpv6Address(dns2)) {
                    builder.addRoute(dns2, 128);
                }
                builder.addRoute("::", 0);
                if (TaggedLogger.isInfoEnabled()) {
                    log.info("Android version detected, try configure ipv6 network, SDK_version=" + android.os.Build.VERSION.SDK_INT);
                }
                ipv6_enabled = 1;
            }
        } else {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("setupVPNTun,no IPV6");
            }
        }
        // Neither family was configured, so the method returns 6 without calling establish.
        if (ipv4_enabled == 0 && ipv6_enabled == 0) {
            log.info("setupVPNTun,no ipv4 and ipv6");
            error_code = 6;
        } else {
            try {
                // An IllegalStateException from establish is treated like a null result and ends
                // as error 4.
                vpnInterface = builder.establish();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                vpnInterface = null;
            }
            if (vpnInterface == null && TaggedLogger.isErrorEnabled()) {
                log.error("Can't establish VPN tun");
            }
            // A dump of the network state through the shell. Each command runs even when info
            // logging is off, and whether or not establish succeeded.
            String ip_route_info = ShellExecutor.execAndReadOutput(Arrays.asList("ip", "route", "list"));
            if (TaggedLogger.isInfoEnabled()) {
                log.info("[systemNetworkInfoDump]ip route info:\n" + ip_route_info);
            }
            String ip_addr_info = ShellExecutor.execAndReadOutput(Arrays.asList("ip", "addr"));
            if (TaggedLogger.isInfoEnabled()) {
                log.info("[systemNetworkInfoDump]ip addr info:\n" + ip_addr_info);
            }
            String ipv6_route_info = ShellExecutor.execAndReadOutput(Arrays.asList("ip", "-6", "route", "list"));
            if (TaggedLogger.isInfoEnabled()) {
                log.info("[systemNetworkInfoDump]ipv6 route info:\n" + ipv6_route_info);
            }
            String ipv4_rule_info = ShellExecutor.execAndReadOutput(Arrays.asList("ip", "rule"));
            if (TaggedLogger.isInfoEnabled()) {
                log.info("[systemNetworkInfoDump]ipv4 rule info\n" + ipv4_rule_info);
            }
            String ipv6_rule_info = ShellExecutor.execAndReadOutput(Arrays.asList("ip", "-6", "rule"));
            if (TaggedLogger.isInfoEnabled()) {
                log.info("[systemNetworkInfoDump]ipv6 rule info\n" + ipv6_rule_info);
            }
            String netcfg_info = ShellExecutor.execAndReadOutput(Arrays.asList("netcfg"));
            if (TaggedLogger.isInfoEnabled()) {
                log.info("[systemNetworkInfoDump]netcfg info:\n" + netcfg_info);
            }
            String dns_info = OCEngine.get_system_prop("net.dns1");
            if (TaggedLogger.isInfoEnabled()) {
                log.info("[systemNetworkInfoDump]DNS1 info:\n" + dns_info);
            }
            String dns_info2 = OCEngine.get_system_prop("net.dns2");
            if (TaggedLogger.isInfoEnabled()) {
                log.info("[systemNetworkInfoDump]DNS2 info:\n" + dns_info2);
            }
            if (vpnInterface == null) {
                error_code = 4;
            }
        }
        return error_code;
    }

    @Override
    public void onCreate() {
        // notificationManager must be set before showNotification, which openVpnTunEx can call.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The handler thread lives for the whole service, and onDestroy stops it.
        handler = new Handler(SystemUtils.startHandlerThread("OCVPNService").getLooper());
    }

    /**
     * The string resource id doubles as the notification id, so repeated calls replace a single
     * notification instead of stacking new ones. Newer platform levels require an explicit
     * mutability flag on a PendingIntent.
     */
    final void showNotification() {
        CharSequence text = getText(R.string.info_enable_oc);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, OCLauncherActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.info_enable_oc))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .build();

        notificationManager.notify(R.string.info_enable_oc, notification);
    }

    /**
     * Returns true for the matched manufacturer, compared case-insensitively, on API 19 or later.
     * It also returns true for every device on exactly API 21, whatever the manufacturer. For
     * example, any API 21 device returns true, but an API 22 device does only if the manufacturer
     * matches.
     */
    private static boolean isSamsungLegacyDevice() {
        boolean isSamsung = false;
        String modelName = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        if (TaggedLogger.isInfoEnabled()) {
            log.info("get device mode:" + modelName + ",manufacturer:" + manufacturer + ",sdk:" + android.os.Build.VERSION.SDK_INT);
        }
        if (manufacturer.equalsIgnoreCase("samsung")
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isSamsung = true;
        }
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            isSamsung = true;
        }
        return isSamsung;
    }

    /**
     * Takes the first IPv4 address of the first interface, in enumeration order, whose name
     * contains rmnet or wlan. Other interfaces, the tun among them, are skipped. If nothing
     * matches or the enumeration throws SocketException, ipv4Address becomes null.
     */
    private static void findIpv4Interface() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                log.info("find ipv4 interface:" + iface.getName());
                if (iface.getName().indexOf("rmnet") >= 0 ||
                        iface.getName().indexOf("wlan") >= 0) {
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        if (addr instanceof Inet4Address) {
                            ipv4Address = addr.getHostAddress();
                            log.info("find ipv4 addr:" + ipv4Address + ";interface name:" + iface.getName());
                            // Returning here skips the reset to null below.
                            return;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            log.error("getNetworkInterfaces failed = " + e.toString());
        }
        ipv4Address = null;
    }

    /**
     * Parses /proc/net/if_inet6. Each line holds 32 hex digits of address, then four two-digit hex
     * fields (index, prefix length, scope, flags), then the interface name. Unlike the IPv4 scan,
     * this keeps reading after a match, so the last qualifying line wins. A missing file or no
     * qualifying line clears all three IPv6 fields.
     */
    private static void findIpv6Interface() {
        File ipv6_file = new File("/proc/net/if_inet6");
        Boolean foundValidAddr = false;
        try {
            Scanner ipv6_scanner = new Scanner(ipv6_file);
            while (ipv6_scanner.hasNextLine()) {
                String ifline = ipv6_scanner.nextLine();
                Pattern pattern = Pattern.compile(
                        "^([0-9a-f]{4})([0-9a-f]{4})([0-9a-f]{4})([0-9a-f]{4})"
                                + "([0-9a-f]{4})([0-9a-f]{4})([0-9a-f]{4})([0-9a-f]{4})"
                                + " [0-9a-f]{2} ([0-9a-f]{2}) ([0-9a-f]{2}) [0-9a-f]{2} +([a-z0-9_.]+)$");
                Matcher matcher = pattern.matcher(ifline);
                if (matcher.find()) {
                    // Group 9 is the prefix length in hex, so "40" parses to 64. Group 10 is the
                    // scope, where "00" means global.
                    Integer subnetprefix = Integer.parseInt(matcher.group(9), 16);
                    String vpnScope = matcher.group(10);
                    String interface_name = matcher.group(11);
                    log.info("find ipv6 interface:" + interface_name);
                    // An rmnet entry qualifies only with global scope, but any wlan entry
                    // qualifies whatever its scope, link-local included.
                    if ((vpnScope.equals("00") && interface_name.indexOf("rmnet") >= 0) ||
                            interface_name.indexOf("wlan") >= 0) {
                        foundValidAddr = true;
                        ipv6InterfaceName = interface_name;
                        // Rebuilds the address as eight colon-joined groups of four hex digits,
                        // without zero compression: the 32 digits map one to one into the eight
                        // groups.
                        ipv6Address = matcher.group(1) + ":" + matcher.group(2);
                        ipv6Address += ":" + matcher.group(3) + ":" + matcher.group(4) + ":" + matcher.group(5) + ":" + matcher.group(6) + ":" + matcher.group(7) + ":" + matcher.group(8);
                        ipv6SubnetPrefix = subnetprefix;
                        log.info("find ipv6 addr:" + ipv6Address + ";subnet addr:" + ipv6SubnetPrefix + ";interface_name:" + ipv6InterfaceName);
                        continue;
                    }
                } else {
                    log.debug("not matched ifline = " + ifline);
                }
            }
            ipv6_scanner.close();
        } catch (FileNotFoundException e) {
            log.debug("failed: " + e.toString());
        }
        if (!foundValidAddr) {
            ipv6InterfaceName = null;
            ipv6Address = null;
            ipv6SubnetPrefix = null;
        }
    }

    /**
     * Returns at once. The close runs later on the handler thread, in order with other posted
     * opens and closes.
     */
    public final void postCloseVpnTun(int reason, boolean shutdown) {
        handler.post(new VpnToggleTask(this, reason, shutdown));
    }

    /**
     * Shares the handler with postCloseVpnTun, so an open posted before a close runs first.
     */
    public final void postOpenVpnTun(long dispatcherId, boolean restart) {
        handler.post(new VpnStartTask(this, dispatcherId, restart));
    }

    /**
     * VpnService.protect exempts this fd from the tun, so its traffic leaves on the underlying
     * network instead of looping back through the VPN. The method returns false when protect
     * refuses or throws.
     */
    public final boolean protectFileDescriptor(int fdArr) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("protectFileDescriptor, fdArr:" + fdArr);
        }
        boolean result = false;
        try {
            result = protect(fdArr);
            if ((!result) && TaggedLogger.isWarnEnabled()) {
                log.warn("Could not protect VPN socket, fd:" + fdArr);
            }
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled())
                log.errorWithThrowable("Can't protect fd (" + fdArr + ")", e);
        }
        return result;
    }

    /**
     * Does the same as protectFileDescriptor for a Socket, but logs without checking log levels.
     */
    public final boolean protectSocket(Socket socket) {
        log.debug("protectFileDescriptor, fdArr:" + socket.toString());
        boolean result = false;
        try {
            result = protect(socket);
            if (!result) {
                log.warn("Could not protect VPN socket, fd:" + socket.toString());
            }
        } catch (Exception e) {
            log.errorWithThrowable("Can't protect fd (" + socket.toString() + ")", e);
        }
        return result;
    }

    /**
     * Ends the wait of up to 5 s in closeVpnTun. It has to be called on the same service instance,
     * whose monitor that wait uses. A notify sent before the wait starts is lost, and the close
     * then waits out the full timeout.
     */
    public final void wakeWaiters() {
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * When the tun is open and shutdown is false, this asks OCEngine to start failover and waits
     * up to 5 s for wakeWaiters before closing the descriptor. With shutdown set, it closes at
     * once. State 2 with the given reason is broadcast on every call, even when nothing was open.
     */
    public final void closeVpnTun(int reason, boolean shutdown) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("closeVPNTun, open state:" + vpnOpened);
        }
        if (vpnOpened) {
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("start VPN failover since close VPN");
            }
            if (!shutdown) {
                OCEngine.startVPNDisabledFailover(dispatcherId);
                // The wait must hold this object's monitor. An interrupt only ends the wait early,
                // and the close still goes ahead.
                synchronized (this) {
                    try {
                        this.wait(5000L);
                    } catch (InterruptedException e) {
                        if (TaggedLogger.isErrorEnabled()) {
                            log.error("stopVPN interrruped exception");
                        }
                    }
                }
            }

            try {
                if (vpnInterface != null) {
                    vpnInterface.close();
                    vpnInterface = null;
                }
            } catch (Exception e) {
                if (TaggedLogger.isDebugEnabled()) {
                    log.debugWithException("close interface met error", e);
                }
            }
            vpnInterface = null;
        }
        vpnOpened = false;
        broadcastVpnStatus(2, reason);
    }

    /**
     * Builds a flat string map of device and network details. The device id is not stored as it
     * is; it goes through CryptoUtil.hmacSha1Base64 with a fixed key decoded from Base64. Without
     * a telephony service, the empty string is passed instead.
     */
    public final Map<String, String> collectDeviceInfo() {
        Map<String, String> info = new HashMap<String, String>();
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String deviceId = "";
        if (phoneMgr != null) {
            deviceId = phoneMgr.getDeviceId();
        }
        byte[] secKey = Base64.decode("jP17PUuGA+z4LQIKOQI8yUnwEhAOCSGZ5jT5UGE2o/N4gV/4HErBTGvu3UeyesER", 0);
        info.put("deviceid", CryptoUtil.hmacSha1Base64(deviceId, secKey));
        info.put("manufacture", Build.MANUFACTURER);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("osversion", Build.VERSION.RELEASE);
        info.put("package", AppContext.getPackageName());
        info.put("version", AppContext.getVersionName());
        info.put("nettype", TelephonyStateMonitor.getActiveNetworkType());
        info.put("netsubtype", TelephonyStateMonitor.getMobileSubtypeName());
        info.put("netroaming", TelephonyStateMonitor.isMobileRoaming() ? "true" : "false");
        return info;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper first drops any queued open or close task, so none can run after the
        // tun is closed below.
        handler.getLooper().quit();
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (Exception e) {
                if (TaggedLogger.isDebugEnabled()) {
                    log.debugWithException("close interface met error", e);
                }
            }
            vpnInterface = null;
        }
        vpnOpened = false;
        super.onDestroy();
    }

    // The engine bind action gets the local binder (and may open the tun), the service bind action gets a bridge binder.
    @Override
    public IBinder onBind(Intent intent) {
        final String action = intent.getAction();
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("onBind, intent action:" + action);
        }
        if (action != null && action.equals("com.pelvitec.asimov.ocengine.OCVPNService")) {
            // An open is posted only when the intent carries a dispatcher id and no tun exists
            // yet. Restart is false, so an existing fd is not sent again.
            if (intent.hasExtra("KEY_DISPATCHER_ID")) {
                long dispatcherId = intent.getLongExtra("KEY_DISPATCHER_ID", 0);
                if (vpnInterface == null) {
                    postOpenVpnTun(dispatcherId, false);
                }
            }
            return this.serviceBinder;
        } else if (action != null && action.equals("com.pelvitec.asimov.service.BIND")) {
            return new EngineBridge(this);
        }
        // Other actions fall through to VpnService.onBind, which handles the system's own VPN
        // binding.
        return super.onBind(intent);
    }

    @Override
    public void onRevoke() {
        if (TaggedLogger.isWarnEnabled()) {
            log.warn("Another application used VPN Tun or User Revoked permission.");
        }
        AppEvents.logContentView("VPN", "VPN_Revoked");
        // The close is posted with reason 4 and shutdown false.
        postCloseVpnTun(4, false);
    }
}
