/*
 * Forwards every received broadcast, with its action, data and extras, to DownloaderService by
 * retargeting the intent and starting the service.
 */
package com.pelvitec.asimov.update.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloaderReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    intent.setClass(context, DownloaderService.class);
    context.startService(intent);
    
  }

}
