/*
 * Keeps key/value entries in a doubly linked list from head to tail and finds a key by linear
 * search. Each iterator it hands out is stored in a weak-keyed map, so removeEntry can notify each
 * live one before unlinking. equals, hashCode and toString all walk the entries through such
 * iterators.
 */
package app.util.linked;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinkedEntryMap
        implements Iterable {
    /**
     * Weak keys let iterators that are no longer referenced drop out without any unregister call.
     */
    public final WeakHashMap<EntryRemovalListener, Boolean> iterators;
    public LinkedEntry head;
    public LinkedEntry tail;
    public int size;

    public LinkedEntryMap() {
        this.iterators = new WeakHashMap();
        this.size = 0;
    }

    public LinkedEntry findEntry(Object key) {
        LinkedEntry entry;
        // Scans from head and yields null when no key matches. Each stored key must be non-null
        // for equals to run.
        for (entry = this.head; entry != null && !entry.key.equals(key); entry = entry.next) {
        }
        return entry;
    }

    public Object removeEntry(Object key) {
        LinkedEntry entry = this.findEntry(key);
        if (entry == null) {
            return null;
        }
        --this.size;
        // Listeners are told first, while the entry's previous and next links are still intact.
        if (!this.iterators.isEmpty()) {
            Set<EntryRemovalListener> set = this.iterators.keySet();
            for (EntryRemovalListener listener : set) {
                listener.onEntryRemoved(entry);
            }
        }
        LinkedEntry prev = entry.previous;
        LinkedEntry next = entry.next;
        // Example: removing B from A, B, C sets A.next to C and C.previous to A. Removing the head
        // moves head to its successor.
        if (prev != null) {
            prev.next = next;
        } else {
            this.head = next;
        }
        LinkedEntry following = entry.next;
        if (following != null) {
            following.previous = prev;
        } else {
            this.tail = prev;
        }
        // Clearing the links detaches the entry so it no longer points into the list.
        entry.next = null;
        entry.previous = null;
        return entry.value;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap that = (LinkedEntryMap) obj;
        if (this.size != that.size) {
            return false;
        }
        Iterator<Map.Entry> iterator = this.iterator();
        Iterator<Map.Entry> anotherIterator = that.iterator();
        while (iterator.hasNext() && anotherIterator.hasNext()) {
            Map.Entry next = iterator.next();
            Map.Entry nextOther = anotherIterator.next();
            if ((next == null && nextOther != null) || (next != null && !next.equals(nextOther))) {
                return false;
            }
        }
        // The maps are equal only if both iterators run out together, so entries must match
        // pairwise in the same order.
        return !(iterator.hasNext() || anotherIterator.hasNext());
    }

    public final int hashCode() {
        int h = 0;
        for (Iterator<Map.Entry> i = this.iterator(); i.hasNext(); ) {
            // Summing entry hashes gives equal maps, which hold the same entries, equal hashes.
            h += i.next().hashCode();
        }
        return h;
    }

    @Override
    public final Iterator<Map.Entry> iterator() {
        EntryIterator iterator = new EntryIterator(this.head, this.tail, 0);
        // Registering here lets removals reach this iterator, and equals, hashCode and toString
        // each register one too.
        this.iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator<Map.Entry> iterator = this.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next().toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
