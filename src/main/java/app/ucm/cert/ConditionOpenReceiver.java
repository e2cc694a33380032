/*
 * Opens the supplied condition variable whenever any broadcast reaches this receiver, waking
 * threads blocked on it; the intent is never inspected.
 */
package app.ucm.cert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;

public final class ConditionOpenReceiver extends BroadcastReceiver {
    public final ConditionVariable condition;

    public ConditionOpenReceiver(
        ConditionVariable condition) {
        this.condition = condition;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        condition.open();
    }
}
