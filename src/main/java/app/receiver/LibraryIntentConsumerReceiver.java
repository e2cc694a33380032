package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.knox.policy.IntentConsumer;

/**
 * Kind 1 of ActionReceiver: a library receiver merged into it that hands each intent to a
 * consumer. Nothing in the app creates that kind; this file stays out of the build.
 */
public final class LibraryIntentConsumerReceiver extends BroadcastReceiver {
    public final Object target;

    public LibraryIntentConsumerReceiver(Object target) {
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
                // A null intent is ignored.
                if (intent != null) {
                    ((IntentConsumer) target).handleIntent(intent);
                    return;
                }
                return;
    }
}
