/*
 * Handles battery broadcasts by turning the intent's level and scale into a percentage and a
 * plugged flag. It passes them to OCEngine.batteryStateChanged and, when a VpnStateHandler was
 * given, to that handler as well.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.VpnStateHandler;
import com.pelvitec.crypto.TaggedLogger;

public class AsimovBatteryReceiver extends BroadcastReceiver {

  private static final TaggedLogger LOG = TaggedLogger.getInstance(AsimovBatteryReceiver.class);
  private VpnStateHandler batteryListener;

  public AsimovBatteryReceiver(VpnStateHandler handler) {
    this.batteryListener = handler;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Missing extras default to level 0, scale 100 and unplugged. Example: level 37 of scale 50
    // gives 37*100/50 = 74 percent, using integer division.
    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    int chargingPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    if (TaggedLogger.isDebugEnabled()) {
      LOG.debug("Battery State Changed level = " + (level * 100 / scale) + ", plugged = " + (chargingPlugged != 0));
    }
    OCEngine.batteryStateChanged(level * 100 / scale, chargingPlugged != 0);
    if (this.batteryListener != null) {
      this.batteryListener.onVpnState(level * 100 / scale, chargingPlugged != 0);
    }
  }
}
