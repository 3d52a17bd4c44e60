/*
 * Tracks connectivity broadcasts and reports changes of the physical connection to OCEngine and to
 * several client-side monitors. onReceive takes the network from the intent or from the active
 * network and maps its Android type and subtype to a NetworkType. For Wi-Fi it refreshes the SSID
 * and auth mode through updateWifiState, and for mobile the operator codes, cell id and up
 * interfaces through updateMobileState; each of these reports to OCEngine only when its own values
 * changed. The last reported connection, roaming, type, interface and cell values are static
 * fields shared by all receiver instances, so a change is dispatched only when it differs from
 * what was last sent. lastType and newInterfaceResolved belong to each instance.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineCommand;
import com.pelvitec.asimov.ocengine.OptimizationConditionControl;
import com.pelvitec.asimov.ocengine.qoe.ActiveQoeMonitor;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.NetInterfaceFlags;
import com.pelvitec.util.TelephonyStateMonitor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class AsimovNetworkStateReceiver extends BroadcastReceiver {

  private static final TaggedLogger LOG = TaggedLogger.getInstance(AsimovNetworkStateReceiver.class);
  private static boolean connected = false;
  private static boolean roaming = false;
  private static NetworkType ifType = NetworkType.IF_UNKNOWN;
  /**
   * Mobile up-interface names from the last change; null until resolved, and set to null again
   * when the lookup finds no mobile network.
   */
  private static LinkedList<String> interfaceNames = null;
  private static String wimaxInterface = null;
  private static String wifiInterface = null;
  /**
   * Last reported mobile country code, network code and cell id; -1 means unknown.
   */
  private static int mcc = -1, mnc = -1, cellId = -1;
  /**
   * Last reported SSID and auth mode; a change in either triggers OCEngine.connectionStateWifi.
   */
  private static String ssid = "unknown";
  private static String auth = "OPEN";
  /**
   * Mobile or Wi-Fi type seen at the last dispatched change; -1 until the first one. It is used to
   * detect a switch between the two.
   */
  private int lastType = -1;
  /**
   * Set by updateMobileState when the up-interface list changed; reset at the start of each
   * handled broadcast and passed along with the connection change.
   */
  private boolean newInterfaceResolved = false;

  @SuppressWarnings("deprecation")
  private static void resolveWifiInterface(Context context) {
    try {
      ConnectivityManager conman =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = conman.getActiveNetworkInfo();

      // If Wi-Fi is not the active network, the first connected Wi-Fi entry among all networks is
      // used instead.
      if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
        NetworkInfo[] allInfo = conman.getAllNetworkInfo();

        for (NetworkInfo i : allInfo) {
          if (i.getType() == ConnectivityManager.TYPE_WIFI) {
            if (i.isConnected()) {
              info = i;
              break;
            }
          }
        }
      }

      if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
        WifiManager mgr =
            (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo details =
            mgr.getConnectionInfo();

        // An address of 0 means no IP is assigned yet, so there is nothing to match.
        if (details == null || details.getIpAddress() == 0) {
          return;
        }

        // WifiInfo stores the IPv4 address with the first octet in the lowest byte. Example:
        // 0x0100A8C0 becomes the bytes C0 A8 00 01, that is 192.168.0.1.
        int ipInt = details.getIpAddress();
        byte[] byteAddress = new byte[4];
        byteAddress[3] = (byte) ((ipInt >> 24) & 0xFF);
        byteAddress[2] = (byte) ((ipInt >> 16) & 0xFF);
        byteAddress[1] = (byte) ((ipInt >> 8) & 0xFF);
        byteAddress[0] = (byte) (ipInt & 0xFF);
        InetAddress nwAddress = InetAddress.getByAddress(byteAddress);
        NetworkInterface number = NetworkInterface.getByInetAddress(nwAddress);

        if (number != null) {
          wifiInterface = number.getName();
          if (TaggedLogger.isDebugEnabled()) {
            LOG.debug("Resolved WiFi physical network interface to " + wifiInterface);
          }
        }
      }
    } catch (Exception e) {
      if (TaggedLogger.isWarnEnabled()) {
        LOG.warnWithThrowable("Failed to resolve WiFi physical network interface", e);
      }
    }
  }

  /**
   * Returns the names of all up, non-loopback interfaces when the active network is mobile. It
   * returns null when the network is not mobile or no interfaces are listed, and the list may be
   * empty. An exception inside the loop is logged and the names collected so far are returned.
   */
  private static LinkedList<String> resolveMobileInterfaces(Context context) {
    LinkedList<String> result = null;
    ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    try {
      NetworkInfo info = conman.getActiveNetworkInfo();

      if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces != null) {
          result = new LinkedList<String>();
          //collect all non-loopback up interfaces
          while (interfaces.hasMoreElements()) {
            NetworkInterface ifc = interfaces.nextElement();
            boolean isOk;
            // Newer releases offer isLoopback and isUp on NetworkInterface; Froyo and older use
            // the NetInterfaceFlags helpers, which look the interface up by name.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
              isOk = !ifc.isLoopback() && ifc.isUp();
            } else {
              isOk = !NetInterfaceFlags.isLoopback(ifc.getName()) && NetInterfaceFlags.isInterfaceUp(ifc.getName());
            }
            if (isOk) {
              // push adds at the head, so the list is in reverse enumeration order and getFirst is
              // the name just added.
              result.push(ifc.getName());
              if (TaggedLogger.isDebugEnabled()) {
                LOG.debug("Resolved mobile physical network interface to " + result.getFirst());
              }
            }
          }
        }
      }
    } catch (Exception e) {
      if (TaggedLogger.isWarnEnabled()) {
        LOG.warnWithThrowable("Failed to resolve mobile physical network interface", e);
      }
    }
    return result;
  }

  @SuppressWarnings("deprecation")
  private static void updateWifiState(Context context) {
    WifiManager mng =
        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    String newSsid = "unknown";
    String newAuth = "OPEN";

    List<WifiConfiguration> confs = mng.getConfiguredNetworks();
    if (confs != null) {
      for (WifiConfiguration c : confs) {
        if (c.status == WifiConfiguration.Status.CURRENT) {
          newSsid = c.SSID;
          // Auth is chosen in this order: WPA-PSK gives WPA, WPA-EAP or 802.1X gives EAP, a set
          // first WEP key gives WEP, and anything else gives OPEN.
          if (c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            newAuth = "WPA";
          } else if (c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
              c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            newAuth = "EAP";
          } else if (c.wepKeys[0] != null) {
            newAuth = "WEP";
          } else {
            newAuth = "OPEN";
          }
          // Only the first CURRENT configuration is considered.
          break;
        }
      }
    }
    if (!ssid.equals(newSsid) || !auth.equals(newAuth)) {
      ssid = newSsid;
      auth = newAuth;
      if (TaggedLogger.isDebugEnabled()) {
        LOG.debug("Ssid = " + newSsid + ", auth = '" + newAuth + "'");
      }
      OCEngine.connectionStateWifi(wifiInterface, ssid, auth);
    }
  }

  /**
   * Collects the operator codes, cell id and up-interface list, and calls
   * OCEngine.connectionStateMobile when any of them changed since the last report.
   */
  private void updateMobileState(Context context) {
    TelephonyManager tmng =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    String nwOperator = tmng.getNetworkOperator();
    int mMcc = -1, mMnc = -1, mCellId = -1;

    // The operator string is a 3-digit MCC followed by the MNC; example: "310260" gives mcc 310
    // and mnc 260. Shorter strings leave both at -1. A non-numeric string throws
    // NumberFormatException, which is caught and logged in onReceive.
    if (nwOperator != null && nwOperator.length() >= 5) {
      mMcc = Integer.parseInt(nwOperator.substring(0, 3));
      mMnc = Integer.parseInt(nwOperator.substring(3));
    }

    CellLocation location =
        tmng.getCellLocation();
    // Only GSM and CDMA locations yield a cell id; any other kind, or null, leaves -1.
    if (location != null) {
      if (location instanceof GsmCellLocation) {
        mCellId = ((GsmCellLocation) location).getCid();
      } else if (location instanceof CdmaCellLocation) {
        mCellId = ((CdmaCellLocation) location).getBaseStationId();
      }
    }

    LinkedList<String> newInterfaceNames = resolveMobileInterfaces(context);
    // The list counts as changed when it goes from null to a list, from a list to null, or differs
    // element by element; two nulls in a row do not count.
    if ((interfaceNames == null && newInterfaceNames != null) || (interfaceNames != null && !interfaceNames.equals(newInterfaceNames))) {
      newInterfaceResolved = true;
      interfaceNames = newInterfaceNames;
      if (TaggedLogger.isDebugEnabled()) {
        LOG.debug(String.format("New up-interface list resolved (size=%s)", interfaceNames != null ? interfaceNames.size() : ("empty")));
      }
    }

    // onReceive clears newInterfaceResolved before calling this method, so here it is true only if
    // the list just changed.
    if (newInterfaceResolved || mMcc != mcc || mMnc != mnc || mCellId != cellId) {
      mcc = mMcc;
      mnc = mMnc;
      cellId = mCellId;
      if (TaggedLogger.isDebugEnabled()) {
        LOG.debug("Mcc = " + mMcc + ", mnc = " + mMnc + ", cid = " + mCellId);
      }
      // The OCEngine call takes an array plus its length; with no list it gets null and size 0.
      String[] ifNamesArray = null;
      int size = 0;
      if (interfaceNames != null) {
        size = interfaceNames.size();
        ifNamesArray = new String[size];
        int idx = 0;
        for (String name : interfaceNames) {
          ifNamesArray[idx++] = name;
        }
      }
      OCEngine.connectionStateMobile(ifNamesArray, size, mMcc, mMnc, mCellId);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Elapsed time since boot is split into whole seconds and a nanosecond remainder kept in
    // millis. Example: 12345678 ms gives 12345 and 678000000.
    long timestamp = SystemClock.elapsedRealtime();
    int seconds = (int) (timestamp / 1000);
    int millis = (int) (timestamp % 1000) * 1000000;
    NetworkInfo nwInfo = null;
    if (intent != null) {
      // The networkInfo extra describes the network the broadcast is about and may be absent.
      nwInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
    }
    ConnectivityManager conman =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNet = conman.getActiveNetworkInfo();

    if (TaggedLogger.isDebugEnabled()) {
      Bundle extras = null;
      String reason = null;
      NetworkInfo otherNet = null;
      String extraInfo = null;
      if (intent != null) {
        extras = intent.getExtras();
        reason = intent.getStringExtra("reason");
        otherNet = (NetworkInfo) intent.getParcelableExtra("otherNetwork");
        extraInfo = intent.getStringExtra("extraInfo");
      }
      LOG.debug("Network State Changed: " + intent + ", extras: " + (extras == null ? "" : extras.keySet()) + ", reason=" + reason + ", extraInfo=" + extraInfo
          + ", networkInfo={" + nwInfo + "}, otherNetwork={" + otherNet + "}, activeNetwork={" + activeNet + "}");
    }
    // The Wi-Fi interface name is resolved lazily and retried on every broadcast until it is
    // found.
    if (wifiInterface == null) {
      resolveWifiInterface(context);
    }
    try {
      // When the no-connectivity extra is missing, the default is true only on Lollipop, so there
      // a missing extra counts as a loss of all connectivity. A null intent throws here and is
      // caught below.
      boolean extraNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,  Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP);
      // The intent's network is used when it is connected or connecting, or when the broadcast
      // reports no connectivity at all.
      if (nwInfo != null && (nwInfo.isConnectedOrConnecting() || extraNoConnectivity)) {
        activeNet = nwInfo;
      } else {
        if (TaggedLogger.isDebugEnabled()) {
          LOG.debug("networkInfo is NULL(" + (nwInfo == null) + ") or other connection is available on network disconnect, extraNoConnectivity=" + extraNoConnectivity);
        }
        // without network info from the intent the currently active network is used
        if (nwInfo != null) {
          activeNet = nwInfo;
        }
      }

      if (activeNet != null) {
        int curType = activeNet.getType();
        // Types rejected by TelephonyStateMonitor.isMobileNetworkType end the broadcast here,
        // before any stored state changes.
        if (!TelephonyStateMonitor.isMobileNetworkType(curType)) {
          if (TaggedLogger.isDebugEnabled()) {
            LOG.debug("Unsupported network type " + curType + ":" + activeNet.getTypeName());
          }
          return;
        }
        int dataType = activeNet.getSubtype();

        final boolean nowConnected = activeNet.isConnected();
        final boolean nowRoaming = activeNet.isRoaming();
        // Cleared so that only an interface change found by updateMobileState during this
        // broadcast is reported.
        newInterfaceResolved = false;
        NetworkType nwType = NetworkType.IF_UNKNOWN;
        // Wi-Fi and WiMAX each map to a single interface type, while mobile is refined by subtype.
        // Any other type keeps IF_UNKNOWN, so it is not dispatched while connected.
        switch (curType) {
          case ConnectivityManager.TYPE_WIFI:
            nwType = NetworkType.IF_WIFI;
            if (TaggedLogger.isDebugEnabled()) {
              LOG.debug("WiFi network " + (nowConnected ? "is available" : "disconnected"));
            }
            updateWifiState(context);
            break;
          case ConnectivityManager.TYPE_MOBILE:
            nwType = NetworkType.IF_MOBILE;
            if (TaggedLogger.isDebugEnabled()) {
              LOG.debug("Mobile network " + (nowConnected ? "is available" : "disconnected"));
            }
            int networkType = dataType;
            // A missing subtype falls back to the telephony manager's current network type.
            if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
              TelephonyManager mng =
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              networkType = mng.getNetworkType();
            }
            switch (networkType) {
              case TelephonyManager.NETWORK_TYPE_CDMA:
                nwType = NetworkType.MOBILE_NETWORK_CDMA;
                break;
              case TelephonyManager.NETWORK_TYPE_EDGE:
                nwType = NetworkType.MOBILE_NETWORK_EDGE;
                break;
              case TelephonyManager.NETWORK_TYPE_EVDO_0:
                nwType = NetworkType.MOBILE_NETWORK_EVDO_0;
                break;
              case TelephonyManager.NETWORK_TYPE_EVDO_A:
                nwType = NetworkType.MOBILE_NETWORK_EVDO_A;
                break;
              case TelephonyManager.NETWORK_TYPE_GPRS:
                nwType = NetworkType.MOBILE_NETWORK_GPRS;
                break;
              case TelephonyManager.NETWORK_TYPE_HSDPA:
                nwType = NetworkType.MOBILE_NETWORK_HSDPA;
                break;
              case TelephonyManager.NETWORK_TYPE_HSUPA:
                nwType = NetworkType.MOBILE_NETWORK_HSUPA;
                break;
              case TelephonyManager.NETWORK_TYPE_HSPA:
                nwType = NetworkType.MOBILE_NETWORK_HSPA;
                break;
              case TelephonyManager.NETWORK_TYPE_UMTS:
                nwType = NetworkType.MOBILE_NETWORK_UMTS;
                break;
              case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                nwType = NetworkType.MOBILE_NETWORK_UNKNOWN;
                break;
              case TelephonyManager.NETWORK_TYPE_1xRTT:
                nwType = NetworkType.MOBILE_NETWORK_1xRTT;
                break;
              case TelephonyManager.NETWORK_TYPE_EHRPD:
                nwType = NetworkType.MOBILE_NETWORK_EHRPD;
                break;
              case TelephonyManager.NETWORK_TYPE_HSPAP:
                nwType = NetworkType.MOBILE_NETWORK_HSPAP;
                break;
              case TelephonyManager.NETWORK_TYPE_IDEN:
                nwType = NetworkType.MOBILE_NETWORK_IDEN;
                break;
              case TelephonyManager.NETWORK_TYPE_EVDO_B:
                nwType = NetworkType.MOBILE_NETWORK_EVDO_B;
                break;
              case TelephonyManager.NETWORK_TYPE_LTE:
                nwType = NetworkType.MOBILE_NETWORK_LTE;
                break;
              // Subtypes not listed keep IF_MOBILE as the reported type.
              default:
                break;
            }
            updateMobileState(context);
            break;
          case ConnectivityManager.TYPE_WIMAX:
            nwType = NetworkType.IF_WIMAX;
            if (TaggedLogger.isDebugEnabled()) {
              LOG.debug("WIMAX network " + (nowConnected ? "is available" : "disconnected"));
            }
            OCEngine.connectionStateWimax(wimaxInterface);
            break;
          default:
            if (TaggedLogger.isDebugEnabled()) {
              LOG.debug("Unknown data connection type (" + curType + ", " + dataType + ")");
            }
            break;
        }
        // The change path runs for a connected network of known type, or for a disconnected one
        // when the broadcast reports no connectivity. Other disconnects, such as one network
        // dropping while another is still available, are only logged.
        if (activeNet.isConnected() && nwType != NetworkType.IF_UNKNOWN
            || !activeNet.isConnected() && extraNoConnectivity) {

          // DataControlMonitor gets the new roaming flag as soon as it differs, before the other
          // fields are compared.
          if (roaming != nowRoaming) {
            DataControlMonitor.getInstance().setRoaming(nowRoaming);
          }
          // Any difference from the last dispatched values triggers the whole notification
          // sequence below; a repeated identical broadcast does nothing more.
          if (nowConnected != connected
              || ifType != nwType
              || roaming != nowRoaming
              || newInterfaceResolved) {

            // Only mobile and Wi-Fi update lastType. No profile update is sent on the first
            // change, because lastType is still -1.
            if (curType == ConnectivityManager.TYPE_MOBILE || curType == ConnectivityManager.TYPE_WIFI) {
              if (lastType != -1 && lastType != curType) {
                // switched between mobile and WiFi since the last mobile/WiFi change
                ClientEngine.getInstance().sendProfileUpdate(true, false);
              }
              lastType = curType;
            }

            // The new state is stored before the listeners are called, so the next broadcast
            // compares against it even if a listener throws.
            ifType = nwType;
            roaming = nowRoaming;
            connected = nowConnected;
            if (TaggedLogger.isDebugEnabled()) {
              LOG.debug("Connectivity state = '" + nowConnected + "'"
                  + ", if_type = '" + nwType.getName() + "'"
                  + ", roaming = '" + nowRoaming + "'"
                  + ", isNewIfcResolved = '" + newInterfaceResolved + "'"
                  + " at " + seconds + "." + millis);
            }
            // OCEngine receives the NetworkType ordinal, while ClientEngine gets its getValue
            // code.
            OCEngine.connectionStateChanged(seconds, millis, nowConnected, nwType.ordinal(), nowRoaming, newInterfaceResolved);

            ClientEngine.getInstance().onPhysicalConnectionStateChanged(nowConnected, nwType.getValue());
            OptimizationConditionControl.getInstance().onNetworkChanged(curType, nowConnected);

            //Inform the notification manager about the change of network state
            OCNotificationManager.getInstance().onConnectionStateChanged(curType, nowConnected);

            /*
            Inform the ActiveQoeMonitor about the change of network type, connection state and
            roaming status.
             */
            ActiveQoeMonitor.getInstance().onConnectionChanged(curType, nowConnected, nowRoaming);

            // The first argument is true only for mobile networks.
            OCEngine.notifyQoEConditionsChange(curType == ConnectivityManager.TYPE_MOBILE, nowRoaming, true, OCEngineCommand.RESET);
          }

          if (!nowConnected && TaggedLogger.isDebugEnabled()) {
            LOG.debug("No connectivity!");
          }
        } else {
          if (TaggedLogger.isDebugEnabled()) {
            LOG.debug("Ignored disconnection intent or unknown interface type (" + curType
                + ", " + dataType + "):" + nwType);
          }
        }
      } else {
        if (TaggedLogger.isDebugEnabled()) {
          LOG.debug("NetworkInfo is null, ignoring..");
        }
      }
    } catch (Exception e) {
      if (TaggedLogger.isWarnEnabled()) {
        LOG.warnWithThrowable("Failed to process connectivity action", e);
      }
    }
  }
}
