package reactive;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Base for dispatchers whose onDispatch may throw anything. Callers of dispatchTo only ever see a
 * NullPointerException.
 */
public abstract class SafeObserver<T> {

    public abstract void onDispatch(Observer<? super T> observer);

    /**
     * Used instead of onDispatch to restrict the exceptions which can be thrown from the listener.
     * RS allows no exception type other than NullPointerException here, so any other throwable
     * is handed to RxJavaPlugins and then rethrown wrapped in a NullPointerException.
     *
     * @param observer the observer to dispatch to
     */
    public final void dispatchTo(Observer<? super T> observer) {
        try {
            onDispatch(observer);
        } catch (NullPointerException ex) {
            // NullPointerExceptions pass through unchanged
            throw ex;
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            RxJavaPlugins.onError(t);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            // The real throwable stays reachable through getCause().
            npe.initCause(t);
            throw npe;
        }
    }
}
