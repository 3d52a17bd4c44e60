/*
 * Builds the chain of downloaders for one update request. createDownloader starts from a
 * DownloadDispatcher for the given URL provider. When settings forbid upgrades in roaming, it
 * wraps that in a RoamingAwareDownloader. It then adds a DataAwareDownloader fed by network
 * status, a data activity watcher and an alarm scheduler, and last a RetryingDownloader. Both
 * schedulers use the handler given at construction, and settings come from UpgradeSettings for the
 * context.
 */
package com.pelvitec.asimov.update.downloader;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.pelvitec.asimov.update.config.TimeoutSource;
import com.pelvitec.asimov.update.config.UpgradeSettings;
import com.pelvitec.asimov.update.downloader.roaming.RoamingAwareDownloader;
import com.pelvitec.asimov.update.downloader.roaming.SystemRoamingChecker;
import com.pelvitec.asimov.update.downloader.system.AlarmScheduler;
import com.pelvitec.asimov.update.downloader.system.BroadcastAlarmScheduler;
import com.pelvitec.asimov.update.downloader.telephony.DataActivityWatcher;
import com.pelvitec.asimov.update.downloader.telephony.DataAwareDownloader;
import com.pelvitec.asimov.update.downloader.telephony.DataCounterPoller;
import com.pelvitec.asimov.update.downloader.telephony.NetworkStatus;

/**
 * Instantiates download related classes.
 */

public final class DownloaderFactory {

  /**
   * Used during instantiation of complex download objects.
   */

  private final Context context;

  /**
   * Consulted on each createDownloader call to pick roaming handling, and handed on to the
   * data-aware stage.
   */
  private final TimeoutSource upgradeSettings;

  final private Handler handler;

  public DownloaderFactory(Context context, Handler handler) {
    this.context = context;
    this.upgradeSettings = UpgradeSettings.getInstance(context);
    this.handler = handler;
  }

  private AlarmScheduler createAlarmScheduler() {
    return new BroadcastAlarmScheduler(context, handler);
  }

  public final Downloader createDownloader(UpdateUrlProvider urlSource) {
    DownloadDispatcher dispatcher = new DownloadDispatcher(context, urlSource);
    DownloadNotifier downloader;

    // Roaming upgrades disabled means the dispatcher sits behind a roaming check; otherwise
    // requests reach it directly.
    if (!upgradeSettings.isUpgradeInRoaming()) {
      downloader = new RoamingAwareDownloader(dispatcher, new SystemRoamingChecker(context));
    } else {
      downloader = dispatcher;
    }

    AlarmScheduler alarmSink = createAlarmScheduler();
    NetworkStatus networkStatus = new NetworkStatus(context);
    TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    DataCounterPoller counter = new DataCounterPoller(context);

    DataAwareDownloader dataAwareDownloader = new DataAwareDownloader(downloader, alarmSink, networkStatus,
        new DataActivityWatcher(phone, counter), upgradeSettings);


    // A fresh scheduler, so the retrying stage gets its own instance rather than the one held by
    // the data-aware stage.
    alarmSink = createAlarmScheduler();

    return new RetryingDownloader(dataAwareDownloader, alarmSink);
  }

}
