package com.pelvitec.asimov.ocengine;

import com.pelvitec.crypto.TaggedLogger;

/**
 * <p>A small runnable that starts up the native OCEngine.</p>
 *
 */
final class OCEngineStarter implements Runnable {

   /**
    * These fields hold the start arguments and are passed unchanged to startOCEngine.
    */
   private String appKey;

   private long sessionId;

   private String profile;

   private String deviceId;

   private String locale;

   /**
    * <p>The first install time of the client.</p>
    *
    */
   private long firstInstallTime;

   /**
    * <p>Creates a new starter for an OC engine.</p>
    *
    * @param appKey The app key
    * @param sessionId The session id
    * @param deviceId The device id
    * @param profile The profile
    * @param locale The locale
    * @param firstInstallTime The first install time of the client
    */
   OCEngineStarter(final String appKey, final long sessionId, final String deviceId,
         final String profile, final String locale, final long firstInstallTime)
   {
      this.appKey = appKey;
      this.sessionId = sessionId;
      this.profile = profile;
      this.deviceId = deviceId;
      this.locale = locale;
      this.firstInstallTime = firstInstallTime;
   }

   /**
    * <p>Run the engine with our strings.</p>
    *
    */
   @Override
   public final void run()
   {
       if (TaggedLogger.isDebugEnabled()) {
           OCEngine.logger.debug("Starting native OCEngine..");
       }

       if (TaggedLogger.isDebugEnabled()) {
           OCEngine.logger.debug("mFirstInstallTime: " + firstInstallTime);
       }

      // clientUpgraded is called only when the native start succeeds and the service already
      // reports itself started. A failed start is only logged and nothing is retried here.
      if (OCEngine.startOCEngine(appKey, sessionId, deviceId, profile, locale, firstInstallTime))
      {
         if (OCEngineService.isStarted())
         {
            OCEngine.clientUpgraded();
         }
      } else {

         if (TaggedLogger.isErrorEnabled()) {
            OCEngine.logger.error("Failed to start native OCEngine");
         }
      }
   }
}
