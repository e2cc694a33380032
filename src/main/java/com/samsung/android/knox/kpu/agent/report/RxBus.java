/*
 * A process-wide event bus built on a serialized RxJava PublishSubject: callers post any object,
 * and each subscriber receives only objects of the class it registered for. A PublishSubject keeps
 * no history, so an object posted while nobody subscribes is never delivered later.
 */
package com.samsung.android.knox.kpu.agent.report;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import app.kpu.util.KpuLog;

public class RxBus {
    /**
     * Holder class, so INSTANCE is created when getInstance first touches it.
     */
    public static class SingletonRxBus {
        private static RxBus INSTANCE = new RxBus();

        private SingletonRxBus() {
        }
    }

    private final String TAG = "RxBus";
    private final Subject<Object> mBusSubject;

    public RxBus() {
        // Serialize the subject unless it already is
        mBusSubject = PublishSubject.create().toSerialized();
    }

    public static RxBus getInstance() {
        return SingletonRxBus.INSTANCE;
    }

    public void post(Object obj) {
        // With no observers the post is skipped entirely, logging included.
        if (mBusSubject.hasObservers()) {
            KpuLog.logInfo(TAG, "@post", false);
            mBusSubject.onNext(obj);
        }
    }

    public <T> Observable<T> register(Class<T> cls) {
        KpuLog.logInfo(TAG, "@register", false);
        if (cls == null) {
            throw new NullPointerException("clazz is null");
        }
        return mBusSubject.ofType(cls);
    }
}
