/*
 * Attaches one throwable to another as suppressed through the reflectively found
 * Throwable.addSuppressed, and hands out a default fallback object.
 */
package app.util.suppression;

import checks.ReflectionUtils;
import fallback.DefaultFallback;
import fallback.Fallback;

import java.lang.reflect.Method;

public class ReflectiveSuppressor {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            ReflectionUtils.checkNotNullParameter(cause, "cause");
            ReflectionUtils.checkNotNullParameter(exception, "exception");
            Method method = SuppressedMethods.addSuppressedMethod;
            // With no such method, the call does nothing and the exception is not attached.
            if (method != null) {
                method.invoke((Object) cause, new Object[]{exception});
                return;
            }
            return;
        } catch (Throwable thrown) {
            // Failures propagate as thrown, with no extra wrapping, including an
            // InvocationTargetException that wraps an error from addSuppressed.
            throw rethrow(thrown);
        }
    }

    public Fallback createFallback() {
        return new DefaultFallback();
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
