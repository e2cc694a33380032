package license.agent;

import android.os.IInterface;
import android.os.RemoteException;

import app.license.HandlerCallback;

/**
 * Binder interface of the KES agent service (descriptor AgentService.DESCRIPTOR).
 */
public interface AgentServiceInterface extends IInterface {
    void registerListener(String packageName, String licenseKey, HandlerCallback callback) throws RemoteException;
}
