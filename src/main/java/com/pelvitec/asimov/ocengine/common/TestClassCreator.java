/*
 * Rebuilds a TestClass from a Parcel field by field. The read order is state, code, flag, value,
 * message, and it has to match the order in which the writer wrote them.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

final class TestClassCreator implements Parcelable.Creator {

  TestClassCreator() {
  }

  public final Object createFromParcel(Parcel parcel) {
    TestClass testclass = new TestClass();
    
    // State arrives as an int: 1 START, 2 END_SUCC, 3 END_FAIL, 4 CANCEL; any other value,
    // including 0, becomes IDLE.
    switch(parcel.readInt()) {
    case 1:
      testclass.state = TransferState.START;
      break;
    case 2:
      testclass.state = TransferState.END_SUCC;
      break;
    case 3:
      testclass.state = TransferState.END_FAIL;
      break;
    case 4:
      testclass.state = TransferState.CANCEL;
      break;
    default:
      testclass.state = TransferState.IDLE;
      break;
    }
    
    testclass.code = parcel.readInt();
    // Only exactly 1 reads as true; for example, 2 gives false.
    testclass.flag = parcel.readInt() == 1;
    testclass.value = parcel.readInt();
    testclass.message = parcel.readString();
    
    return testclass;
  }

  public final Object[] newArray(int i) {
    return new TestClass[i];
  }
}
