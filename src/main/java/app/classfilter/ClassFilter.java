package app.classfilter;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

/**
 * Casts objects to, and tests them against, a fixed class.
 */
public final class ClassFilter<T> implements Function<T, T>, Predicate<T> {
    public final Class<? extends T> clazz;
    public ClassFilter(Class<? extends T> cls) {
        clazz = cls;
    }
    @Override
    public T apply(T object) {
        // Class.cast passes null through and throws ClassCastException for a non-null object that
        // is not a clazz instance.
        return clazz.cast(object);
    }
    @Override
    public boolean test(T t) {
        // Null is never an instance, so test(null) is false.
        return clazz.isInstance(t);
    }
}
