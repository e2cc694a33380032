/*
 * Builds a filter or map step on the subscribing side: onDispatch wraps the given observer in a
 * FilterMapObserver that carries this operator's function, and hands that wrapper to the upstream,
 * so items flow from upstream through the wrapper to the observer.
 */
package app.reactive.ops;

import app.classfilter.ClassFilter;
import reactive.Observer;
import reactive.SafeObserver;
import reactive.functions.MapperFunction;
import reactive.functions.PredicateFunction;

public final class FilterMapOperator extends UpstreamObserver {

    // 0 filters with a predicate, any other value maps with a mapper function
    public final int mode;
    public final Object function;

    /**
     * fn is stored untyped and cast in onDispatch, so it must implement PredicateFunction when
     * mode is 0 and MapperFunction otherwise, or dispatch throws ClassCastException.
     */
    public FilterMapOperator(SafeObserver upstream, ClassFilter fn, int mode) {
        super(upstream);
        this.mode = mode;
        this.function = fn;
    }

    @Override
    public final void onDispatch(Observer observer) {
        int mode = this.mode;
        SafeObserver upstream = this.upstream;
        Object function = this.function;

        switch (mode) {
            case 0: {
                upstream.dispatchTo(new FilterMapObserver(observer, ((PredicateFunction)function), 0));
                return;
            }

            default: {
                // Every non-zero mode is passed on as 1, which FilterMapObserver handles the same
                // way as any other non-zero value.
                upstream.dispatchTo(new FilterMapObserver(observer, ((MapperFunction) function), 1));
                return;
            }
        }
    }
}
