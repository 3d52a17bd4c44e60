/*
 * Five transfer states; TestClassCreator maps parcel ints 1–4 to the last four and any other value
 * to IDLE.
 */
package com.pelvitec.asimov.ocengine.common;

public enum TransferState {
  IDLE, START, END_SUCC, END_FAIL, CANCEL
}
