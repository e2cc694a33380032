package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.samsung.android.knox.analytics.KnoxAnalyticsData;

/**
 * Binder interface of the analytics service (descriptor
 * com.samsung.android.knox.analytics.IKnoxAnalyticsService).
 */
public interface AnalyticsService extends IInterface {
    void reportAnalytics(KnoxAnalyticsData data) throws RemoteException;
}
