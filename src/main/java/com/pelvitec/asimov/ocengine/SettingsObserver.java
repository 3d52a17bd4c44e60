package com.pelvitec.asimov.ocengine;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * <p>Lets the service re-apply its setting when an observed setting changes.</p>
 *
 */
final class SettingsObserver extends ContentObserver
{
   final OCEngineService service;
   
   SettingsObserver(OCEngineService vpnService, Handler handler)
   {
      super(handler);
      this.service = vpnService;
   }

   /**
    * Ignores selfChange and which setting changed. Any notification reapplies the open channel
    * setting.
    */
   @Override
   public final void onChange(boolean selfChange)
   {
      service.applyOpenChannelSetting();
   }
}
