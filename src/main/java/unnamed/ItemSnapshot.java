/*
 * Copies a list of entries and pairs it with an index; equality and hashing use the entries only.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ItemSnapshot {
    public final List<SnapshotEntry> items;
    public final int index;

    public ItemSnapshot(List<SnapshotEntry> items, int index) {
        // Copying means later changes to the caller's list don't show up here.
        this.items = new ArrayList<>(items);
        this.index = index;
    }

    public List<SnapshotEntry> getItems() {
        return items;
    }

    public int getIndex() {
        return index;
    }

    public boolean sameItems(List<SnapshotEntry> otherItems) {
        return items.equals(otherItems);
    }

    /**
     * index is ignored: snapshots with the same entries at index 1 and index 5 are equal,
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemSnapshot)) {
            return false;
        }

        ItemSnapshot other = (ItemSnapshot) o;
        return items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return '{' + " " + items + " }";
    }
}
