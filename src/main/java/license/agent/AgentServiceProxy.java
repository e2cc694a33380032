/*
 * Client-side binder proxy that registers a listener with a remote service, sending a package
 * name, a license key and a callback binder in one synchronous transaction.
 */
package license.agent;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.license.HandlerCallback;

public final class AgentServiceProxy implements AgentServiceInterface {

    public final IBinder binder;

    public AgentServiceProxy(IBinder binder) {
        this.binder = binder;
    }


    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * The remote side must read the token, two strings and callback in this order; readException
     * rethrows an exception reported remotely, and the finally block recycles both parcels even
     * when a call throws.
     */
    public final void registerListener(String packageName, String licenseKey, HandlerCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
            data.writeString(packageName);
            data.writeString(licenseKey);
            data.writeStrongInterface(callback);
            binder.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }


}
