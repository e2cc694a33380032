/*
 * A view model that keeps loaders in a SparseObjectArray keyed by int; method a() clears the array
 * when it holds no entries.
 */
package loader;

import androidx.lifecycle.x_2;

import collection.SparseObjectArray;

import compat.JsonParser;

public final class LoaderViewModel extends x_2 {
    /**
     * The factory that LoaderManagerImpl passes when it obtains this view model.
     */
    public static final JsonParser FACTORY = new JsonParser(3, null);
    public final SparseObjectArray loaders = new SparseObjectArray();

    @Override
    public final void a() {
        SparseObjectArray loaders = this.loaders;
        // When no entries remain, each slot up to itemCount is nulled to drop references, and the
        // count and garbage flag are reset.
        if (loaders.size() <= 0) {
            int count = loaders.itemCount;
            Object[] values = loaders.values;
            for (int i = 0; i < count; i++) {
                values[i] = null;
            }
            loaders.itemCount = 0;
            loaders.hasGarbage = false;
            return;
        }
        // Compacts before reading values[0], so index 0 holds a live entry rather than a removed
        // one.
        if (loaders.hasGarbage) {
            loaders.compact();
        }
        androidx.activity.b_2.e(loaders.values[0]);
        throw null;
    }
}
