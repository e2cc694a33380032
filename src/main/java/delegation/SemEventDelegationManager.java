package delegation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;

import java.lang.reflect.Method;

/**
 * Reaches the framework's event delegation manager by reflection: it keeps IntentFilter and
 * PendingIntent pairs and fires them for this app. Where the framework lacks it, the calls throw
 * and the callers log the failure.
 */
public final class SemEventDelegationManager {
    public static final String FRAMEWORK_CLASS = "com.samsung.android.content.SemInternalEventDelegationManager";

    private static Object getFrameworkManager(Context context) throws Exception {
        return Class.forName(FRAMEWORK_CLASS).getConstructor(Context.class).newInstance(context);
    }

    /** Calls registerIntentFilter or unregisterIntentFilter with the filter and PendingIntent. */
    public static void invokeIntentFilterMethod(Context context, String methodName, IntentFilter intentFilter, PendingIntent pendingIntent) throws Exception {
        Object manager = getFrameworkManager(context);
        Method method = manager.getClass().getMethod(methodName, IntentFilter.class, PendingIntent.class);
        method.invoke(manager, intentFilter, pendingIntent);
    }

    public static int countRegisteredPendingIntents(Context context) throws Exception {
        Object manager = getFrameworkManager(context);
        return (Integer) manager.getClass().getMethod("getNumPendingIntentRegistered").invoke(manager);
    }
}
