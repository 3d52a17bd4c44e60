package com.pelvitec.asimov.update.downloader;

/**
 * Supplies the update URL and receives the results of update checks.
 */

public interface UpdateUrlProvider extends DownloadListener{

  /**
   * @return The URL that can be used to query update packages.
   */

  String getUrl();
}
