/*
 * Steps forward through a LinkedEntryMap's entries, one per next() call, and reads the start
 * lazily from owner.head. As a removal listener, it moves back one entry when its current entry is
 * removed.
 */
package app.util.linked;

import java.util.Iterator;

public final class LinkedEntryIterator implements Iterator, EntryRemovalListener {
    public final LinkedEntryMap owner;
    /**
     * True until the first entry is returned, and true again when a removal leaves no previous
     * entry.
     */
    public boolean first;
    public LinkedEntry current;

    public LinkedEntryIterator(LinkedEntryMap owner) {
        this.owner = owner;
        this.first = true;
    }

    @Override
    public final void onEntryRemoved(LinkedEntry entry) {
        // Step back to the previous entry so iteration continues past the removed one.
        if (entry == this.current) {
            this.current = this.current.previous;
            // If the head was removed, first resets so that next() reads the new head from the
            // map.
            this.first = this.current == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (this.first) {
            return this.owner.head != null;
        }
        LinkedEntry entry = this.current;
        return entry != null && entry.next != null;
    }

    @Override
    public final Object next() {
        if (this.first) {
            this.first = false;
            this.current = this.owner.head;
        } else {
            // Past the end, next() returns null rather than throwing.
            this.current = this.current != null ? this.current.next : null;
        }
        return this.current;
    }

}
