/*
 * Queued task whose only customization is tagging itself with the GET_AUTH_TOKEN type.
 */
package com.pelvitec.client.core.task;

public class GetAuthTokenTask extends QueuedTask {
  public GetAuthTokenTask() {
    this.type = TaskType.GET_AUTH_TOKEN;
  }
}
