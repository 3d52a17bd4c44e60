/*
 * Keeps the in-progress state in a plain field of one instance, without persistence or
 * synchronization.
 */
package com.pelvitec.asimov.update.downloader;

public final class SimpleInProgressFlag implements InProgressFlag {

  private boolean inProgress;

  @Override
  public final void setInProgress(boolean flag) {
    inProgress = flag;
  }

  @Override
  public final boolean isInProgress() {
    return inProgress;
  }

}
