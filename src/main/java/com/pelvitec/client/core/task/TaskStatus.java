package com.pelvitec.client.core.task;

/**
 * Contains all possible task statuses. Some of them describes a task result: FAILED, TIMEOUT, DONE.
 */
public enum TaskStatus {
  /**
   * FAILED, TIMEOUT and DONE are results; the others are stages before one.
   */
  NEW,
  WAIT,
  WAIT_FOR_CONNECTION,
  WAIT_FOR_AUTH,
  SENT,
  WAIT_FOR_ACK,
  FAILED,
  TIMEOUT,
  DONE
}
