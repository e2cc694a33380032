/*
 * Backs Kotlin's platform random abstraction with the calling thread's ThreadLocalRandom, so each
 * thread draws from its own generator without shared locking.
 */
package app.util;

import kotlin.random.AbstractPlatformRandom;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomProvider extends AbstractPlatformRandom {
    @Override
    public final Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNull(current, "ThreadLocalRandom.current()");
        return current;
    }
}
