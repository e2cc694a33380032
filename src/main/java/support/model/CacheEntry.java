/*
 * Holds a named record with a work state, a data value, tags, entries and a version, and gives it
 * value equality over all six fields. equals compares each reference field null-safely and the
 * state by identity. hashCode folds the same six fields with multiplier 31, so equal entries
 * always hash alike.
 */
package support.model;

import java.util.ArrayList;

import androidx.work.Data;
import androidx.work.WorkInfo;

public final class CacheEntry {
    public ArrayList entries;
    public String name;
    public ArrayList tags;
    public WorkInfo.State type;
    public Data value;
    public int version;

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheEntry)) {
            return false;
        }
        final CacheEntry other = (CacheEntry)o;
        if (this.version != other.version) {
            return false;
        }
        // Each labelled block is a null-safe equality test: it breaks out when both values are
        // null or equal, and otherwise falls through to return false.
        Label_0070: {
            if (this.name != null) {
                if (this.name.equals(other.name)) {
                    break Label_0070;
                }
            }
            else if (other.name == null) {
                break Label_0070;
            }
            return false;
        }
        // Enum states are compared by reference.
        if (this.type != other.type) {
            return false;
        }
        Label_0103: {
            if (this.value != null) {
                if (this.value.equals(other.value)) {
                    break Label_0103;
                }
            }
            else if (other.value == null) {
                break Label_0103;
            }
            return false;
        }
        Label_0136: {
            if (this.tags != null) {
                if (this.tags.equals(other.tags)) {
                    break Label_0136;
                }
            }
            else if (other.tags == null) {
                break Label_0136;
            }
            return false;
        }
        // The last field decides the result directly, since every earlier field already matched.
        if (this.entries != null) {
            return this.entries.equals(other.entries);
        }
        return other.entries == null;
    }

    @Override
    public final int hashCode() {
        final int emptyHash = 0;
        int nameHash;
        if (this.name != null) {
            nameHash = this.name.hashCode();
        }
        else {
            nameHash = 0;
        }
        int typeHash;
        if (this.type != null) {
            typeHash = this.type.hashCode();
        }
        else {
            typeHash = 0;
        }
        int valueHash;
        if (this.value != null) {
            valueHash = this.value.hashCode();
        }
        else {
            valueHash = 0;
        }
        int tagsHash;
        if (this.tags != null) {
            tagsHash = this.tags.hashCode();
        }
        else {
            tagsHash = 0;
        }
        // Folds name, type, value, version and tags in that order, multiplies once more, then adds
        // the entries hash; with all references null and version 1 this gives (1 * 31 + 0) * 31 +
        // 0 = 961.
        final int foldedHash = (((((nameHash * 31 + typeHash) * 31 + valueHash) * 31 + this.version) * 31 + tagsHash) * 31);
        int entriesHash = emptyHash;
        if (this.entries != null) {
            entriesHash = this.entries.hashCode();
        }
        return foldedHash + entriesHash;
    }
}
