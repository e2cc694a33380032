package certificate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import callback.PolicyCallback;

/**
 * Type 1 of PolicyBroadcastReceiver: a library receiver merged into it that forwards each
 * broadcast to a callback. Nothing in the app creates that type; this file stays out of the build.
 */
public final class LibraryPolicyCallbackReceiver extends BroadcastReceiver {
    public final Object target;

    public LibraryPolicyCallbackReceiver(Object target) {
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
                ((PolicyCallback) target).onBroadcast();
                return;
    }
}
