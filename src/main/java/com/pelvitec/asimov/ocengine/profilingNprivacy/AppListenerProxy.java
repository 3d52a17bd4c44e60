/*
 * Acts as the calling side of the AppListener Binder interface: onAppChanged packs an App into a
 * Parcel under the listener's interface token and sends it to the remote binder. Flags 0 makes
 * this a two-way call, so it waits for the reply and rethrows any exception the remote side wrote
 * into it. Both Parcels are recycled in the finally block even when the transaction fails.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AppListenerProxy
    implements AppListener{

    private IBinder remote;
    AppListenerProxy(IBinder remote){
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder(){
        return remote;
    }

    @Override
    public final void onAppChanged(App app)
        throws RemoteException{
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try{
                data.writeInterfaceToken("com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener");
                // A leading 1 or 0 tells the receiving side whether an App follows, so a null App
                // can be sent.
                if(app != null){
                    data.writeInt(1);
                    app.writeToParcel(data, 0);
                }
                else{
                    data.writeInt(0);
                }
                remote.transact(AppListener.Stub.TRANSACTION_onAppChanged, data, reply, 0);
                reply.readException();
            }
            finally{
                reply.recycle();
                data.recycle();
            }
        }
}
