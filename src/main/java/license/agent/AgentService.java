package license.agent;

import android.os.Binder;
import android.os.IBinder;

/**
 * Local side of the KES agent service interface; AgentServiceProxy is the remote side.
 */
public abstract class AgentService extends Binder implements AgentServiceInterface {
    public static final String DESCRIPTOR = "com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService";

    // Read by KesServiceConnection before the binder is queried.
    public static int initMarker = 0;

    public AgentService() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
