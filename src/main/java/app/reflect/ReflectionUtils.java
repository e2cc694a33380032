package app.reflect;

import java.lang.reflect.Method;

/**
 * Looks up methods that may be missing on the running framework or device SDK.
 */
public final class ReflectionUtils {

    /**
     * Returns the public method with the given name and parameter types (none when omitted), or
     * null when the class has no such method.
     */
    public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        try {
            return cls.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }
}
