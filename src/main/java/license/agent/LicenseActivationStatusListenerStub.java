/*
 * Receives license activation status calls over binder and forwards the int status to the handler
 * of the HandlerCallback that this stub must be.
 */
package license.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.license.HandlerCallback;

public abstract class LicenseActivationStatusListenerStub extends Binder implements IInterface {
    public LicenseActivationStatusListenerStub() {
        attachInterface(this, "com.sec.enterprise.knox.cloudmdm.smdms.agent.ILicenseActivationStatusListener");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes in the call range must carry the matching interface token, or enforceInterface
        // throws.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.sec.enterprise.knox.cloudmdm.smdms.agent.ILicenseActivationStatusListener");
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.sec.enterprise.knox.cloudmdm.smdms.agent.ILicenseActivationStatusListener");
            return true;
        }
        // Only code 1 is handled here; every other code goes to Binder's default handling.
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        // The concrete subclass must be a HandlerCallback, or this cast throws ClassCastException.
        HandlerCallback callback = (HandlerCallback) this;
        final int status = data.readInt();
        androidx.activity.b_2.g("License activation status received from KES", status, "KESLicenseHandler", false);
        callback.handler.sendCompletion(status);
        reply.writeNoException();
        return true;
    }
}
