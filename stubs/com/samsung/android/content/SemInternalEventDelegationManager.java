// Stand-in for Samsung's framework event delegation manager: keeps an app's IntentFilter and PendingIntent pairs and, as the device does, sends the PendingIntent, filled in with the event, when a broadcast matches the filter.
package com.samsung.android.content;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SemInternalEventDelegationManager {
    // Per application (device): each registered PendingIntent with the receiver that watches its filter
    private static final Map<Context, Map<PendingIntent, BroadcastReceiver>> REGISTERED = new WeakHashMap<>();

    private final Context context;

    public SemInternalEventDelegationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerIntentFilter(IntentFilter filter, PendingIntent pendingIntent) {
        BroadcastReceiver receiver = new Forwarder(pendingIntent);
        unregisterIntentFilter(filter, pendingIntent);
        synchronized (REGISTERED) {
            registered().put(pendingIntent, receiver);
        }
        context.registerReceiver(receiver, filter);
    }

    public void unregisterIntentFilter(IntentFilter filter, PendingIntent pendingIntent) {
        BroadcastReceiver receiver;
        synchronized (REGISTERED) {
            receiver = registered().remove(pendingIntent);
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public int getNumPendingIntentRegistered() {
        synchronized (REGISTERED) {
            return registered().size();
        }
    }

    private static final class Forwarder extends BroadcastReceiver {
        private final PendingIntent pendingIntent;

        Forwarder(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
        }

        @Override
        public void onReceive(Context context, Intent event) {
            if (event.getComponent() != null) {
                return; // an app's explicit intent, not a device event
            }
            try {
                pendingIntent.send(context, 0, event);
            } catch (PendingIntent.CanceledException ignored) {
                // a cancelled PendingIntent is no longer sent
            }
        }
    }

    private Map<PendingIntent, BroadcastReceiver> registered() {
        Map<PendingIntent, BroadcastReceiver> pairs = REGISTERED.get(context);
        if (pairs == null) {
            pairs = new HashMap<>();
            REGISTERED.put(context, pairs);
        }
        return pairs;
    }
}
