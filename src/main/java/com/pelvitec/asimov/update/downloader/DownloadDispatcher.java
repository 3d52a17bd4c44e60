package com.pelvitec.asimov.update.downloader;

import android.content.Context;
import android.net.Uri;

/**
 * Creates a downloader for each request and forwards its results to the
 * listeners of this instance.
 */

public final class DownloadDispatcher extends DownloadNotifier implements DownloadListener {

  protected Context context;
  private UpdateUrlProvider urlSource;
  private HttpDownloaderFactory downloadStarter;

  public DownloadDispatcher(Context context, UpdateUrlProvider urlSource) {
    this.context = context;
    this.urlSource = urlSource;
    this.downloadStarter = new HttpDownloaderFactory(this.context);
  }

  @Override
  public final void onCheckSkipped() {
    notifyComplete();
  }

  @Override
  public final void onUpdateFound(Uri uri) {
    notifySuccess (uri);
  }

  @Override
  public final void onCheckFailed() {
    notifyFailure();
  }

  @Override
  public final void download(Uri uri, String fileName) {
    Downloader downloader;

    /*
     * The scheme is read but does not choose the downloader.
     */
    uri.getScheme();
    downloader = downloadStarter.createDownloader(urlSource);
    downloader.setListener(this);
    downloader.download(uri, fileName);
  }
}
