/*
 * Sits between an upstream source and a downstream observer: in mode 0 it drops items that fail a
 * predicate, otherwise it replaces each item with a mapper's non-null result. If the function
 * throws, the observer disposes the upstream and then passes the error to onError, ending the
 * stream.
 */
package app.reactive.ops;

import reactive.Observer;
import reactive.functions.MapperFunction;
import reactive.functions.PredicateFunction;
import reactive.observers.OperatorBase;

import utils.ReflectionUtils;

public final class FilterMapObserver extends OperatorBase {
    // 0 filters with a predicate, any other value maps with a mapper function
    public final int mode;
    /**
     * Cast to PredicateFunction or MapperFunction inside the try according to mode, so a function
     * of the wrong type fails with ClassCastException and goes to onError.
     */
    public final Object function;

    public FilterMapObserver(Observer observer, Object function, int mode) {
        super(observer);
        this.mode = mode;
        this.function = function;
    }

    @Override public final void onNext(Object t) {
        int mode = this.mode;
        Observer downstream = this.downstream;
        Object function = this.function;

        switch (mode) {
            case 0: {
                final boolean isAllowed;
                try {
                    isAllowed = ((PredicateFunction)function).test(t);

                } catch (Throwable e) {
                    // Fatal throwables propagate from here; for others the upstream is cancelled
                    // first, so no items arrive after the error.
                    ReflectionUtils.throwIfFatal(e);
                    upstream.dispose();
                    onError(e);
                    return;
                }

                if (!isAllowed) {
                    return;
                }

                downstream.onNext(t);

                return;
            }

            default: {
                 if (!done) {

                    Object newT;
                    try {
                        newT = ((MapperFunction) function).apply(t);
                        // A null result becomes an error: a mapper returning null for an item
                        // disposes the upstream and calls onError instead of emitting null.
                        if (newT == null) {
                            throw new NullPointerException("The mapper function returned a null value.");
                        }

                    } catch (Throwable e) {
                        ReflectionUtils.throwIfFatal(e);
                        upstream.dispose();
                        onError(e);
                        return;
                    }

                    downstream.onNext(newT);
                 }
                 return;
            }
        }
    }
}
