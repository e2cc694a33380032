/*
 * Keeps a PACKAGE_REMOVED broadcast delegation in step with the stored retry list.
 * updateRemovedReceiver checks whether PolicyPreferences holds any retry entries and counts the
 * pending intents already registered through SemEventDelegationManager. It then registers a filter
 * when entries exist and nothing is registered, or unregisters it when no entries remain but
 * something is registered. Register and unregister build the same Intent, IntentFilter and
 * PendingIntent, so the unregister call names the pending intent the register call handed over.
 * Delegation failures are logged and swallowed, and a failed count reads as 0.
 */
package app.kpu.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.samsung.android.knox.kpu.PackageInstallMonitorReceiver;
import com.samsung.android.knox.kpu.PolicyPreferences;

import delegation.SemEventDelegationManager;
import app.kpu.support.ReflectionUtils;
import app.kpu.util.KpuLog;

public final class PackageEventDelegator {
    public static PackageEventDelegator instance;
    public static final Object lock = new Object();
    /**
     * From API 31 (S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is added there;
     * older releases get only FLAG_UPDATE_CURRENT.
     */
    public static final int pendingIntentFlags;

    static {
        pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static void updateRemovedReceiver(Context context) {
        boolean isEmpty;

        // The emptiness check runs while holding the AppUninstallReapplyManager instance's
        // monitor; only the resulting boolean leaves the block, so the lock is released before any
        // delegation call.
        synchronized (AppUninstallReapplyManager.getInstance()) {
            isEmpty = PolicyPreferences.getInstance().getRetryAfterPackageUninstallReinstall().isEmpty();
        }
        // Makes sure the singleton exists before it is used
        getInstance();
        // A count that throws comes back as 0, so with a non-empty list a failed count leads to a
        // fresh registration.
        int pendingIntentCount = getPendingIntentCount(context);
        // Four cases: entries present and count 0 registers; entries present and count above 0
        // does nothing; no entries and count above 0 unregisters; no entries and count 0 does
        // nothing. Example: list empty, count 1, so the filter is removed.
        if (!isEmpty) {
            if (pendingIntentCount == 0) {
                getInstance();
                registerPackageRemovedReceiver(context);
                return;
            }
            return;
        }
        if (pendingIntentCount > 0) {
            getInstance();
            KpuLog.logInfo("EventDelegatorUtil", "removePackageRemovedIntent", false);
            Intent intent = new Intent(context, PackageInstallMonitorReceiver.class);
            intent.setAction("android.intent.action.PACKAGE_REMOVED");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            intentFilter.addDataScheme("package");
            // Request code 0, the same component intent and the same flags as in
            // registerPackageRemovedReceiver, so this PendingIntent matches the registered one.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags);
            try {
                KpuLog.logInfo("EventDelegatorUtil", "SemInternalEventDelegationManager UNREGISTER_METHOD", false);
                // The shared delegation manager is created lazily before each delegation call;
                // every method here repeats this null check.
                if (ReflectionUtils.eventDelegationManager == null) {
                    ReflectionUtils.eventDelegationManager = new SemEventDelegationManager();
                }
                // The delegation method is chosen by name, "unregisterIntentFilter" here and
                // "registerIntentFilter" in the register path.
                SemEventDelegationManager.invokeIntentFilterMethod(context, "unregisterIntentFilter", intentFilter, broadcast);
            } catch (Throwable th) {
                KpuLog.logError("EventDelegatorUtil", "unregisterEventReceiver exception = " + th.getMessage());
            }
        }
    }

    /**
     * Registers unconditionally, without checking the current count; updateRemovedReceiver
     * performs that check before calling it.
     */
    public static void registerPackageRemovedReceiver(Context context) {
        KpuLog.logInfo("EventDelegatorUtil", "addPackageRemovedIntent", false);
        Intent intent = new Intent(context, PackageInstallMonitorReceiver.class);
        intent.setAction("android.intent.action.PACKAGE_REMOVED");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addDataScheme("package");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags);
        KpuLog.logInfo("EventDelegatorUtil", "registerEventReceiver", false);
        try {
            KpuLog.logInfo("EventDelegatorUtil", "SemInternalEventDelegationManager REGISTER_METHOD", false);
            if (ReflectionUtils.eventDelegationManager == null) {
                ReflectionUtils.eventDelegationManager = new SemEventDelegationManager();
            }
            // Any Throwable, including errors from the reflective call, is logged with its message
            // and not rethrown.
            SemEventDelegationManager.invokeIntentFilterMethod(context, "registerIntentFilter", intentFilter, broadcast);
        } catch (Throwable th) {
            KpuLog.logError("EventDelegatorUtil", "registerEventReceiver exception = " + th.getMessage());
        }
    }

    /**
     * Lazily creates the single instance under lock, so concurrent first calls still produce one
     * object.
     */
    public static PackageEventDelegator getInstance() {
        PackageEventDelegator packageEventDelegator;
        synchronized (lock) {
            if (instance == null) {
                instance = new PackageEventDelegator();
            }
            packageEventDelegator = instance;
        }
        return packageEventDelegator;
    }

    /**
     * Returns how many pending intents this context has registered with the delegation service, or
     * 0 if the call throws.
     */
    public static int getPendingIntentCount(Context context) {
        KpuLog.logInfo("EventDelegatorUtil", "getNumPendingIntentRegistered", false);
        try {
            if (ReflectionUtils.eventDelegationManager == null) {
                ReflectionUtils.eventDelegationManager = new SemEventDelegationManager();
            }
            return SemEventDelegationManager.countRegisteredPendingIntents(context);
        } catch (Throwable th) {
            KpuLog.logError("EventDelegatorUtil", "getNumPendingIntentRegistered exception = " + th.getMessage());
            return 0;
        }
    }
}
