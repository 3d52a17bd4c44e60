/*
 * Binder interface for receiving App change callbacks across processes. Stub is the receiving
 * side: asInterface returns the local object when the binder lives in the same process and
 * otherwise wraps it in AppListenerProxy. onTransact decodes each incoming call and dispatches it
 * to onAppChanged.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppListener extends IInterface {

	public void onAppChanged(App app) throws RemoteException;

public static abstract class Stub extends Binder
  implements AppListener
{
  private static final String DESCRIPTOR = "com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener";
  /**
   * Must match the code the sending side uses for onAppChanged.
   */
  static final int TRANSACTION_onAppChanged = 1;

  public Stub()
  {
    attachInterface(this, "com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener");
  }

  public static AppListener asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface iinterface = binder.queryLocalInterface("com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener");
    if ((iinterface != null) && ((iinterface instanceof AppListener)))
      return (AppListener)iinterface;
    return new AppListenerProxy(binder);
  }

  public IBinder asBinder()
  {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean result;
    switch (code)
    {
    default:
      result = super.onTransact(code, data, reply, flags);
      break;
    case IBinder.INTERFACE_TRANSACTION:
      reply.writeString("com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener");
      result = true;
      break;
    case TRANSACTION_onAppChanged:
      data.enforceInterface("com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener");
      // A nonzero int comes before a parceled App and zero stands for null, so this flag must be
      // read first for the App fields to line up.
      App app = data.readInt() != 0 ? App.CREATOR.createFromParcel(data) : null;
      onAppChanged(app);
      reply.writeNoException();
      result = true;
      break;
    }
    return result;
  }
}
}
