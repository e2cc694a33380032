package app.kpu.support;

import app.hiddenapi.invoker.ServiceInvoker;
import app.kpu.reflection.ReflectionHelper;

import delegation.SemEventDelegationManager;

/**
 * Shared holder of the reflection helpers. Callers create the invokers and the delegation manager
 * on first use and keep them here.
 */
public final class ReflectionUtils {
    public static ReflectionHelper reflectionHelper;
    public static ServiceInvoker appOpsInvoker;
    public static ServiceInvoker notificationInvoker;
    public static SemEventDelegationManager eventDelegationManager;

    public static synchronized ReflectionHelper getReflectionHelper() {
        if (reflectionHelper == null) {
            reflectionHelper = new ReflectionHelper();
        }
        return reflectionHelper;
    }
}
