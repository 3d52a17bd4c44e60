/*
 * Bound service that hands clients a DiedMonitorBinder and holds the state it shares with
 * BinderDeathHandler and RestartEngineRunnable: engine binder, started and blocked flags, and the
 * handler for delayed restarts.
 */
package com.pelvitec.asimov.update.poll;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.pelvitec.asimov.update.logging.Logger;

public class DiedMonitorService extends Service {
	  static final Logger LOG = Logger.forClass(DiedMonitorService.class);
	  
      private String TAG = "DiedMonitorService";
      private DiedMonitorBinder binder = new DiedMonitorBinder(this);
      IBinder engineBinder = null;
      /**
       * Volatile because binder threads write these flags while the death handler and
       * restartRunnable read them on other threads.
       */
      volatile boolean engineStarted = false;
      Handler handler = new Handler();
      int restartCounter = 0;
      volatile boolean mobileBlocked = false;
      Runnable restartRunnable = new RestartEngineRunnable(this);
      
      @Override
      public IBinder onBind(Intent intent) {
    	  if(Logger.isDebugEnabled()){
    		  LOG.debug("Onbind()" + " action=" + intent.getAction());
    	  }
           return binder;
      }
}
