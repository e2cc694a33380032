package app.util;

import random.RandomSource;

import reflect.ReflectionUtils;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Each call returns the calling thread's ThreadLocalRandom, so callers should not share it across
 * threads.
 */
public final class RandomProvider extends RandomSource {
    @Override
    public final Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        ReflectionUtils.checkNotNull(current, "ThreadLocalRandom.current()");
        return current;
    }
}
