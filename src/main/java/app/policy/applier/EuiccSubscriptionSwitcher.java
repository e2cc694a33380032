/*
 * Asks EuiccManager to switch port portIndex to subscription id -1, with the outcome delivered
 * through pendingIntent.
 */
package app.policy.applier;

import android.app.PendingIntent;
import android.telephony.euicc.EuiccManager;

public abstract class EuiccSubscriptionSwitcher {
    public static void switchSubscription(EuiccManager euiccManager, int portIndex, PendingIntent pendingIntent) {
        euiccManager.switchToSubscription(-1, portIndex, pendingIntent);
    }
}
