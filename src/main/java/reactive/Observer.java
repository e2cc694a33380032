package reactive;

import reactive.subscription.Subscription;

/**
 * Receives the events dispatched by a SafeObserver.
 */
public interface Observer<T> {
    void onSubscribe(Subscription subscription);

    /**
     * Through SafeObserver the observer may be typed to a supertype of T, so it must accept any T.
     */
    void onNext(T value);

    void onError(Throwable e);

    void onComplete();
}
