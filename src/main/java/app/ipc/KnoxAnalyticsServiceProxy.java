/*
 * Client-side binder proxy for an analytics service. It packs one analytics record into a parcel
 * and sends it synchronously to the remote binder. Any exception the service reports is thrown
 * again in this process.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.samsung.android.knox.analytics.KnoxAnalyticsData;

public final class KnoxAnalyticsServiceProxy implements AnalyticsService {
    public final IBinder remote;

    public KnoxAnalyticsServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    /**
     * Data must be non-null because it is written directly. The leading 1 marks that a parcelable
     * follows, and transaction code 1 selects the reporting call on the remote side.
     */
    public void reportAnalytics(KnoxAnalyticsData data) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.samsung.android.knox.analytics.IKnoxAnalyticsService");
            request.writeInt(1);
            data.writeToParcel(request, 0);
            this.remote.transact(1, request, reply, 0);
            reply.readException();
        } finally {
            // Both parcels go back to the pool in finally, so a failed transaction does not leak
            // them.
            reply.recycle();
            request.recycle();
        }
    }
}
