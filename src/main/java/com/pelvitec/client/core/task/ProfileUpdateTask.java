/*
 * Queued task of type UPDATE_PROFILE that can additionally be given a ProvisioningReport, stored
 * privately by setUpdateListener.
 */
package com.pelvitec.client.core.task;

import com.pelvitec.io.ProvisioningReport;

public class ProfileUpdateTask extends QueuedTask {

  private ProvisioningReport updateListener;

  public ProfileUpdateTask() {
    this.type = TaskType.UPDATE_PROFILE;
  }

  public final void setUpdateListener(ProvisioningReport updateListener) {
    this.updateListener = updateListener;
  }
}
