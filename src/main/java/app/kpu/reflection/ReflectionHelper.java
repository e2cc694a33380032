package app.kpu.reflection;

import java.lang.reflect.Method;

/**
 * Calls a method by name on an object, for framework and device SDK members that are hidden from
 * the compile-time API. Failures reach the caller as the exceptions reflection throws.
 */
public class ReflectionHelper {

    public Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        return method.invoke(target, args);
    }
}
