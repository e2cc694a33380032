/*
 * Replaces Gson's unsafe instance allocation with one that refuses every class by throwing
 * UnsupportedOperationException.
 */
package allocator;

import com.google.gson.internal.UnsafeAllocator;

public final class UnsupportedInstanceAllocator extends UnsafeAllocator {
    @Override // UnsafeAllocator
    public final <T> T newInstance(Class<T> cls) {
        throw new UnsupportedOperationException("Cannot allocate " + cls);
    }
}
