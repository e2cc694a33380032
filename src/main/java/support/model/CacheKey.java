/*
 * Pairs a name with a work state as a hashable key; equality and hash use only those two fields.
 */
package support.model;

import androidx.work.WorkInfo;

public final class CacheKey {
    public String name;
    public WorkInfo.State type;

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        final CacheKey other = (CacheKey)o;
        // The state is compared by reference, and this key's name must be non-null because
        // name.equals is called on it.
        return this.type == other.type && this.name.equals(other.name);
    }

    @Override
    public final int hashCode() {
        // Both fields are dereferenced here, so neither may be null when the key is hashed.
        return this.name.hashCode() * 31 + this.type.hashCode();
    }
}
