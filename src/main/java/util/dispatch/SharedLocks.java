/*
 * Holds one static object that callers can synchronize on as a shared lock.
 */
package util.dispatch;

import java.util.WeakHashMap;

public abstract class SharedLocks {

    public static final Object LOCK;

    static {
        new ThreadLocal<>();
        new WeakHashMap<>(0);
        LOCK = new Object();
    }
}
