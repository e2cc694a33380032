package allocator;

import e4.ReflectionUtils;

public final class UnsupportedInstanceAllocator extends ReflectionUtils {
    @Override // e4.ReflectionUtils
    public final Object allocateInstance(Class cls) {
        // Every call fails, with an UnsupportedOperationException naming the requested class.
        throw new UnsupportedOperationException("Cannot allocate " + cls);
    }
}
