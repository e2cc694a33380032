/*
 * Binder base for the analytics service whose asInterface turns a raw binder into an
 * AnalyticsService. It returns the local object when that object lives in this process and
 * implements the interface, otherwise a proxy; null yields null.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class KnoxAnalyticsServiceStub extends Binder implements AnalyticsService {
    public static AnalyticsService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.samsung.android.knox.analytics.IKnoxAnalyticsService");
        return (queryLocalInterface == null || !(queryLocalInterface instanceof AnalyticsService)) ? new KnoxAnalyticsServiceProxy(iBinder) : (AnalyticsService) queryLocalInterface;
    }
}
