package com.samsung.android.knox.kpu.agent.report;

import app.classfilter.ClassFilter;
import app.reactive.ops.FilterMapOperator;
import reactive.SafeObserver;
import subjects.BusSubject;
import subjects.SerializedSubject;
import subjects.Subject;
import app.kpu.util.KpuLog;

/**
 * Holder class: the shared bus is created on the first getInstance call, not when RxBus itself
 * loads.
 */
public class RxBus {
    public static class SingletonRxBus {
        private static RxBus INSTANCE = new RxBus();

        private SingletonRxBus() {
        }
    }

    private final String TAG = "RxBus";
    private final Subject mBusSubject;

    public RxBus() {
        BusSubject busSubject = new BusSubject();
        Subject subject = busSubject;
        // Serialize the subject unless it already is
        mBusSubject = !(subject instanceof SerializedSubject) ? new SerializedSubject(busSubject) : subject;
    }

    public static RxBus getInstance() {
        return SingletonRxBus.INSTANCE;
    }

    /**
     * Events posted while nobody is subscribed are dropped, not buffered.
     */
    public void post(Object obj) {
        if (mBusSubject.hasObservers()) {
            KpuLog.logInfo(TAG, "@post", false);
            mBusSubject.onNext(obj);
        }
    }

    public <T> SafeObserver register(Class<T> cls) {
        KpuLog.logInfo(TAG, "@register", false);
        // Rejects a null class before any operator is built on the bus.
        if (cls == null) {
            throw new NullPointerException("clazz is null");
        }
        FilterMapOperator filtered = new FilterMapOperator(mBusSubject, new ClassFilter(cls), 0);
        return new FilterMapOperator(filtered, new ClassFilter(cls), 1);
    }
}
