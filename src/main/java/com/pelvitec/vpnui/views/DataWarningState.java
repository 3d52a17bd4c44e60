/*
 * Lists the warning kinds the data manager screen can show.
 */
package com.pelvitec.vpnui.views;

public enum DataWarningState {
  NONE,
  WIFI,
  VPN_OFF,
  OC_OFF,
  CERTIFICATE,
  MOBILE_OVERRIDE
}
