/*
 * Looks up Throwable's public addSuppressed(Throwable) method once, when the class is initialized,
 * and publishes it in a static final field read by ReflectiveSuppressor. The field is null when no
 * matching method is found.
 */
package app.util.suppression;

import checks.ReflectionUtils;

import java.lang.reflect.Method;

public abstract class SuppressedMethods {
    // Throwable.addSuppressed(Throwable), looked up reflectively; null when absent.
    public static final Method addSuppressedMethod;

    static {
        Method[] throwableMethods = Throwable.class.getMethods();
        ReflectionUtils.checkNotNullValue(throwableMethods, "throwableMethods");
        Method addSuppressed = null;
        for (Method it : throwableMethods) {
            ReflectionUtils.checkNotNullValue(it, "it");
            if (ReflectionUtils.areEqual(it.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = it.getParameterTypes();
                ReflectionUtils.checkNotNullValue(parameterTypes, "it.parameterTypes");
                // Only a one-parameter overload qualifies. For other arities, null is compared
                // against Throwable.class, and the scan moves on.
                Object singleParameter = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (ReflectionUtils.areEqual(singleParameter, Throwable.class)) {
                    addSuppressed = it;
                    break;
                }
            }
        }
        // Assigned once after the loop, since a static final field cannot be assigned inside it.
        addSuppressedMethod = addSuppressed;
        // Scans for getSuppressed; the result is not kept.
        for (Method it : throwableMethods) {
            ReflectionUtils.checkNotNullValue(it, "it");
            if (ReflectionUtils.areEqual(it.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
