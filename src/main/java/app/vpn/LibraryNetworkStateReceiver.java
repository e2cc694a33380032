package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Mode 1 of VpnPolicyReceiver: a library network-state tracker's receiver merged into it
 * (a1.f_2, t0.t_2). Nothing in the app creates that mode; this file stays out of the build.
 */
public final class LibraryNetworkStateReceiver extends BroadcastReceiver {
    public final Object target;

    public LibraryNetworkStateReceiver(Object target) {
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
                // Matched case-sensitively, unlike the retry action of VpnPolicyReceiver.
                if (intent != null && intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    t0.t_2.d().a(a1.f_2.i, "Network broadcast received");
                    ((a1.f_2) this.target).b(((a1.f_2) this.target).e());
                }
    }
}
