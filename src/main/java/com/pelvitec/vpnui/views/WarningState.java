/*
 * Lists the banner states that TrackerStatsFragment chooses between in updateWarning.
 */
package com.pelvitec.vpnui.views;

public enum WarningState {
  NONE,
  WIFI,
  VPN_OFF,
  OC_OFF,
  CERTIFICATE,
  PRIVACY_OFF
}
