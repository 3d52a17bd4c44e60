/*
 * Task created with radioUp already set, carrying a retry counter that it exposes and that also
 * takes part in equality and hashing on top of the base task's rules.
 */
package com.pelvitec.client.core.task;

public final class RetryTask extends QueuedTask {
  private int retryCount = 0;

  public RetryTask() {
    setRadioUp(true);
  }

  /**
   * @return the retryCount
   */
  public final int getRetryCount() {
    return retryCount;
  }

  /**
   * @param retryCount the retryCount to set
   */
  public final void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    RetryTask other = (RetryTask) obj;
    if (retryCount != other.retryCount)
      return false;
    return true;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Folds retryCount into the base hash so tasks that differ only by retry count usually land in
    // different buckets, matching the extra equals check.
    result = prime * result + retryCount;
    return result;
  }
}
