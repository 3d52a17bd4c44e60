/*
 * Service that accepts download requests and runs one update check at a time on a background
 * handler thread. onStartCommand resolves the URI from an encrypted extra, a preference or a
 * resource. It arms retries when force_download is present and posts a UriPostTask unless a check
 * is running; a storage-ok broadcast re-posts a parked URI. As its own listener, it sends found
 * packages to InstallerService and falls back to a newer stored APK on an empty result. Failures
 * schedule an alarm retry, and finishDownload clears the flag and stops the service.
 */
package com.pelvitec.asimov.update.downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelvitec.asimov.update.downloader.system.InternalFileStore;
import com.pelvitec.asimov.update.installer.InstallerService;
import com.pelvitec.asimov.update.logging.Logger;
import com.pelvitec.asimov.update.poll.PollingUpgradeCheckService;
import com.pelvitec.oc.R;

import java.io.File;

public class DownloaderService extends Service implements DownloadListener {

  static final Logger LOG = Logger.forClass(DownloaderService.class);

  DownloaderFactory downloaderFactory;
  /**
   * Shared with UriPostTask, which sets it when a check starts; finishDownload clears it.
   */
  InProgressFlag progressFlag; 
  Holder<Uri> storage;
  private Handler handler;
  /**
   * URI to retry; set only by forced requests and cleared after a successful download or when
   * retries run out.
   */
  private Uri pendingUri;
  /**
   * Retries left, from the retry_count extra or else the resource default.
   */
  private int retryCount; 

  public DownloaderService () { }

  /**
   * Returns 0..15 for a hex digit of either case, -1 for anything else.
   */
  private static int hexDigitValue(char c) {
    if (('0' <= c) && (c <= '9')) return (c - '0');
    if (('A' <= c) && (c <= 'F')) return (c - 'A') + 10;
    if (('a' <= c) && (c <= 'f')) return (c - 'a') + 10;
    return (-1);
  }

  /**
   * Returns null when data or the stored seed is empty, or when decoding, decryption or the MAC
   * check fails; a malformed seed instead throws IllegalArgumentException, since parsing sits
   * outside the try.
   */
  private static Uri decryptUri(String data, Context context) {
    Uri url = null;

    if (!TextUtils.isEmpty(data)) {

      String seed = context.getSharedPreferences("installer.seed", Context.MODE_PRIVATE).getString("seed", "");

      if (!TextUtils.isEmpty(seed)) {
        byte[] binSeed;

        int len = seed.length();

        if ((len % 2) != 0)
          throw new IllegalArgumentException("hexBinary needs to be even-length: " + seed);

        binSeed = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
          int h = hexDigitValue(seed.charAt(i));
          int l = hexDigitValue(seed.charAt(i + 1));
          if ((h == -1) || (l == -1)) {
            throw new IllegalArgumentException("contains illegal character for hexBinary: " + seed);
          }
          // Example: the pair "3f" gives 3*16+15 = 63.
          binSeed[i/2] = (byte)(h * 16 + l);
        }

        try {
          byte[] encryptedData = Base64Decoder.decodeBase64(data);
          byte[] decoded = new AesHmacDecryptor().decrypt(binSeed, encryptedData);

          if (decoded != null) {
            url = Uri.parse(new String(decoded, "UTF-8"));
          }
          else if (Logger.isErrorEnabled())
            LOG.error("failed decrypting Uri.");
        }
        catch (Exception pe) {
          if (Logger.isErrorEnabled())
            LOG.error("failed decrypting Uri", pe);
        }
      }
    }

    return url;
  }

  /**
   * Moves the download start onto the handler thread instead of the caller's.
   */
  private void enqueueDownload(Uri uri) {
    handler.post(new UriPostTask(this, uri));
  }

  /**
   * Compares dot-separated parts, padding the shorter version with "0". All-digit parts compare
   * numerically without parsing: leading zeros are stripped (keeping one), then the longer wins,
   * then lexical order. Other parts use String.compareTo. Example: "1.10" vs "1.9" gives "10" vs
   * "9", longer, so positive; "1.0" equals "1".
   */
  private static int compareVersions(String a, String b) {
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    int n = Math.max(pa.length, pb.length);
    for (int i = 0; i < n; i++) {
      String x = i < pa.length ? pa[i] : "0";
      String y = i < pb.length ? pb[i] : "0";
      int c;
      if (x.matches("\\d+") && y.matches("\\d+")) {
        x = x.replaceFirst("^0+(?=.)", "");
        y = y.replaceFirst("^0+(?=.)", "");
        c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
      } else {
        c = x.compareTo(y);
      }
      if (c != 0) return c;
    }
    return 0;
  }

  /**
   * Consumes one retry. Below zero the pending URI is dropped; otherwise an alarm re-sends
   * DOWNLOAD_PACKAGE with force_download and the decremented count. Without a pending URI nothing
   * happens, and with a non-positive interval only the count drops.
   */
  private void scheduleRetry() {
    if (pendingUri != null) {
      retryCount--;
      if (retryCount < 0) {
        pendingUri = null;
      } else {
        // Example: an interval resource of 30 gives 30*60*1000 = 1,800,000 ms.
        long retryTime = getResources().getInteger(R.integer.installer_download_interval_min) * 60 * 1000;
        if (retryTime > 0) {
          Intent intent = new Intent("com.pelvitec.asimov.DOWNLOAD_PACKAGE");
          intent.setClass(this, DownloaderService.class);
          intent.setData(pendingUri);
          intent.putExtra("force_download", true);
          intent.putExtra("retry_count", retryCount);

          if (Logger.isDebugEnabled())
            LOG.debug("schedule " + intent + " after " + retryTime);

          long t = SystemClock.elapsedRealtime() + retryTime;
          // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier retry PendingIntent of
          // this service, so one retry alarm is live at a time.
          PendingIntent pi = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
          ((AlarmManager)getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, t, pi);
        }
      }
    }
  }

  private void startInstall(Uri uri) {
    startService((new Intent("com.pelvitec.asimov.installer.INSTALL_PKG", uri, this, InstallerService.class)));
  }

  /**
   * Clears the flag so later requests can start a new check, reports the finished download to
   * PollingUpgradeCheckService, then stops this service.
   */
  private void finishDownload() {
    progressFlag.setInProgress(false);
    Intent intent = new Intent(this, PollingUpgradeCheckService.class);
    intent.setAction("com.pelvitec.asimov.installer.DOWNLOAD_FINISHED");    
    startService(intent);
    stopSelf();
  }

  /**
   * Returns the version of a stored asimov_upgrade.apk only when it is newer than this client. A
   * stored APK that is not newer is deleted and its notification time reset to 0. An absent or
   * unparsable file gives null.
   */
  final String getExistingUpgradeVersion() {

    LOG.trace("Upgrade file path is:" + getFileStreamPath("asimov_upgrade.apk").getAbsolutePath() + ", oldFile.exists():" + getFileStreamPath("asimov_upgrade.apk").exists());
    String existingUpgradeVersion = null;
    if (getFileStreamPath("asimov_upgrade.apk").exists()) {
      File existingUpgradeFile = getFileStreamPath("asimov_upgrade.apk");
      PackageInfo info = getPackageManager().getPackageArchiveInfo(existingUpgradeFile.getAbsolutePath(), 0);
      if (info != null) {
        String currentVersion = getString(R.string.installer_client_version);
        LOG.debug("Old upgrade file exist. Version" + info.versionName + ", currentVersion:" +currentVersion);
        // Non-negative means the running client is the same or newer, so the stored file is
        // obsolete.
        int compRes = compareVersions(currentVersion, info.versionName);
        if (compRes >= 0) {
          (new InternalFileStore(this)).deleteFile("asimov_upgrade.apk");
          SharedPreferences preferences = getSharedPreferences("installer.upgrade_check", Context.MODE_PRIVATE);
          preferences.edit().putLong("installer_notification_time", 0).commit();
        } else existingUpgradeVersion = info.versionName;
      } else {
        LOG.debug("Failed to parse existed APK");
      }
    }
    return existingUpgradeVersion;
  }
  
  @Override
  public final void onUpdateFound(Uri uri) {
    // Uri.EMPTY means the server had no update.
    if (uri.equals (Uri.EMPTY)) {
      String upgradeAPKVersion = getExistingUpgradeVersion();
      LOG.info("No updates available. Exist upgradeAPKVersion:" +upgradeAPKVersion);

      if (upgradeAPKVersion  == null) { 
        scheduleRetry();
      } else {
        File f = getFileStreamPath("asimov_upgrade.apk");
        LOG.debug("Notifiy the user to upgrade" + upgradeAPKVersion + ", file:" + f.getAbsolutePath());
        startInstall(Uri.fromFile(f));
      }
    } else {
      LOG.info("Update downloaded. Starting installation, location:" + uri);
      startInstall(uri);
      // No retry should follow once a package is in hand.
      pendingUri = null;
    }
    finishDownload();
  }

  @Override
  public final void onCheckFailed() {
    LOG.info("Update checking failed.");
    scheduleRetry();
    finishDownload();
  }

  @Override
  public final void onCheckSkipped() {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Downloads start on this dedicated thread; onDestroy quits its looper.
    HandlerThread thread = new HandlerThread("DownloaderServiceHandler");
    thread.start();

    handler = new Handler(thread.getLooper());
    downloaderFactory = new DownloaderFactory(this, handler);
    progressFlag = new SimpleInProgressFlag();
    storage = new PendingUriStore(this);
  }

  @Override
  public void onDestroy() {
    handler.getLooper().quit();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Logger.isInfoEnabled())
      LOG.info("onStartCommand with action = " + intent.getAction() + ", extras: "
          + (intent.getExtras() == null ? "" : intent.getExtras().keySet()) + ", data: "
          + (intent.getData() == null ? "" : intent.getData()));

    if ("com.pelvitec.asimov.DOWNLOAD_PACKAGE".equals(intent.getAction())) {

      Uri uri = intent.getData();

      if (intent.hasExtra("intent.seed")) {
        String data = intent.getExtras().getString("intent.seed");
        if (Logger.isInfoEnabled())
          LOG.info("encrypted URI found: " + data);

        uri = decryptUri(data, getApplicationContext());
      }

      // Fallback order is the decrypted extra, then the installer_update_url preference, then the
      // installer_upgrade_url resource; a failed decryption also ends up here.
      if (uri == null) {
        SharedPreferences preferences = getSharedPreferences("installer.upgrade_check", Context.MODE_PRIVATE);
        String prefUrl = preferences.getString("installer_update_url", null);
        if (prefUrl == null) prefUrl = getString(R.string.installer_upgrade_url);
        if (prefUrl != null) uri = Uri.parse(prefUrl);
      }

      // A URI without a host, such as a bare path, is rejected and the service stops.
      if (uri == null || uri.getHost() == null) {
        if (Logger.isErrorEnabled())
          LOG.error("Download URI decryption failed. stopping.");
        stopSelf();
      } else {
        if (Logger.isInfoEnabled()) {
          LOG.info("Sending request to " + uri.getHost());
        }
        // Only forced requests set the retry state that scheduleRetry needs.
        if (intent.hasExtra("force_download")) {
          pendingUri = uri;
          retryCount = intent.getIntExtra("retry_count", getResources().getInteger(R.integer.installer_download_retry_count));
        }

        // While a check runs, new requests are dropped, not queued.
        boolean insignificant = progressFlag.isInProgress();
        if (Logger.isInfoEnabled()) 
          LOG.info("Download " + (insignificant ? "in progress, ignoring request" : "not in progress, start update check"));

        if (!insignificant) {
          enqueueDownload(uri);
        } 
      }

    } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
      // Re-posts a URI parked during low storage; get also removes it from preferences.
      if (storage.isStale()) enqueueDownload(storage.get());

    }

    // The system does not restart the service after a kill; retries depend on the alarm.
    return Service.START_NOT_STICKY;
  }
}
