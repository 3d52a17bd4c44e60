/*
 * Records screen on/off broadcasts in the screenOn field and posts one shared ScreenStateTask to a
 * handler on its own thread, so the follow-up work runs off the broadcast thread. Other actions
 * are ignored.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.SystemUtils;

public class AsimovScreenStateReceiver extends BroadcastReceiver {

  static final TaggedLogger LOG = TaggedLogger.getInstance(AsimovScreenStateReceiver.class);

  /**
   * Package-visible; set before each post, and starts as true.
   */
  boolean screenOn = true;

  private Runnable screenStateRunnable = new ScreenStateTask(this);

  private Handler handler = new Handler(SystemUtils.startHandlerThread("AsimovScreenStateReceiver").getLooper());

  @Override
  public void onReceive(Context context, Intent intent) {
    String string = intent.getAction();
    if (Intent.ACTION_SCREEN_OFF.equals(string)) {
      this.screenOn = false;
      handler.post(screenStateRunnable);
    } else if (Intent.ACTION_SCREEN_ON.equals(string)) {
      this.screenOn = true;
      handler.post(screenStateRunnable);
    }
  }
}
