package reactive;

import io.reactivex.disposables.Disposable;

/**
 * Receives the events dispatched by a SafeObserver.
 */
public interface Observer<T> {
    void onSubscribe(Disposable subscription);

    /**
     * Through SafeObserver the observer may be typed to a supertype of T, so it must accept any T.
     */
    void onNext(T value);

    void onError(Throwable e);

    void onComplete();
}
