/*
 * Reads and writes keyed fields in a Parcel, where each field is a header of two ints, total size
 * then key, followed by its data. Writing opens a field with a zero size placeholder and patches
 * it when the next field starts. Reading skips whole fields by their size until it reaches the
 * key. A sub-parcel view shares the same Parcel and caches but gets its own bounds and a deeper
 * indentation prefix.
 */
package parcel.io;

import android.os.Parcel;
import android.util.SparseIntArray;

import collection.IndexedMap;
import textutil.StringBuilderHelper;

public final class ParcelWriter extends ParcelReaderBase {

    public final int startPos;
    public final int endPos;
    public final Parcel parcel;
    public final String prefix;
    public int pos;
    /**
     * Maps each written key to the position of its size placeholder.
     */
    public final SparseIntArray positions = new SparseIntArray();
    public int currentKey = -1;
    /**
     * Key of the field last reached while reading; -1 before any field is read.
     */
    public int lastKey = -1;

    public ParcelWriter(Parcel parcel) {
        // Covers the parcel from its current position to its end.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new IndexedMap(), new IndexedMap(), new IndexedMap());
    }

    public ParcelWriter(Parcel parcel, int startPos, int endPos, String prefix, IndexedMap scope1, IndexedMap scope2, IndexedMap scope3) {
        super(scope1, scope2, scope3);
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;

        this.pos = startPos;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter createSubParcel() {
        Parcel p = this.parcel;
        int dataPosition = p.dataPosition();
        int dataSize;
        // Before any field is read the child view runs to this view's end; afterwards it ends at
        // pos, the end of the last skipped field.
        if (pos == startPos) {
            dataSize = endPos;
        } else {
            dataSize = pos;
        }
        return new ParcelWriter(
                p,
                dataPosition,
                dataSize,
                StringBuilderHelper.concat(new StringBuilder(), prefix, "  "),
                readCache,
                writeCache,
                parcelizerCache);
    }

    @Override
    public final boolean readField(int key) {
        while (pos < endPos) {
            if (lastKey == key) {
                return true;
            }
            // field ids are compared in their decimal string order
            String key2 = String.valueOf(lastKey);
            // With lastKey 10 and key 9, "10" sorts before "9", so the scan continues; at the
            // start "-1" sorts before any digit, so the first field is read.
            String key3 = String.valueOf(key);
            if (key2.compareTo(key3) > 0) {
                return false;
            }
            Parcel p = parcel;
            p.setDataPosition(pos);
            int itemSize = p.readInt();
            lastKey = p.readInt();
            // The stored size includes the 8-byte header, so this jumps to the next field's
            // header.
            pos += itemSize;
        }
        return lastKey != key ? false : true;
    }

    @Override
    public final void setOutputField(int key) {
        // Back-patch the previous field's size as the distance from its header to the current
        // position, header included; a header at 100 with the position at 124 stores 24.
        if (currentKey >= 0) {
            SparseIntArray positions = this.positions;
            Parcel parcel = this.parcel;
            int posB = positions.get(currentKey);
            int endPos = parcel.dataPosition();
            parcel.setDataPosition(posB);
            parcel.writeInt(endPos - posB);
            parcel.setDataPosition(endPos);
        }
        currentKey = key;
        SparseIntArray positions = this.positions;
        Parcel parcel = this.parcel;
        int key2 = parcel.dataPosition();
        positions.put(key, key2);
        // Placeholder size, patched when the next field starts.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

}
