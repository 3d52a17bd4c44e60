/*
 * Runnable posted to the service's handler that starts one update check for a URI. If storage
 * reports hasValue, it marks the service busy. It then builds a device profile that includes any
 * newer stored APK version and creates a downloader chain for that profile. Next it sets the
 * service and then the profile as listeners and downloads into asimov_upgrade.apk. Otherwise it
 * parks the URI in storage for a later storage-ok broadcast.
 */
package com.pelvitec.asimov.update.downloader;

import android.net.Uri;

import com.pelvitec.asimov.update.downloader.profile.DeviceProfile;
import com.pelvitec.asimov.update.downloader.profile.ProfileJsonBody;

final class UriPostTask implements Runnable {

  final DownloaderService service;

  final Uri uri;

  UriPostTask(DownloaderService service, Uri uri) {
    this.service = service;
    this.uri = uri;
  }


  public final void run() {
    if (service.storage.hasValue()) {
      service.progressFlag.setInProgress(true);
      Downloader downloader;
      DownloaderService.LOG.trace("Upgrade file path is:" + service.getFileStreamPath("asimov_upgrade.apk").getAbsolutePath() + ", oldFile.exists():" + service.getFileStreamPath("asimov_upgrade.apk").exists());
      String existingUpgradeVersion = service.getExistingUpgradeVersion();
      UpdateUrlProvider profile = new ProfileJsonBody(new DeviceProfile(service, existingUpgradeVersion));
      downloader = service.downloaderFactory.createDownloader(profile);
      downloader.setListener(service);
      downloader.setListener(profile);

      downloader.download(uri, "asimov_upgrade.apk");
    } else {
      service.storage.set(uri);
    }
  }
}
