package com.pelvitec.asimov.update.downloader;

/**
 * Informs callers about package download operations.
 */

public interface InProgressFlag {

  /**
   * Informs the implementation of this interface about beginning and ending of
   * download operations.
   */

  void setInProgress(boolean flag);

  /**
   * @return <code>true</code> if a download operation is currently in
   *         progress, otherwise <code>false</code> will be returned.
   */

  boolean isInProgress();
}
