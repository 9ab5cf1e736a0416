/*
 * A minimal growable long list that exposes its backing array and count directly.
 */
package ninja.sesame.app.edge.models;

import java.util.Arrays;

/**
 * A growable array of primitive longs (a link's open and search times, oldest first). Only the
 * first {@link #size} entries of {@link #items} are in use.
 */
public class LongArray {
    public long[] items;
    public int size;

    public LongArray() {
        this(8);
    }

    public LongArray(int capacity) {
        // A capacity of zero or below still gets one slot.
        items = new long[Math.max(capacity, 1)];
        size = 0;
    }

    public void add(long value) {
        if (size == items.length) {
            // Growth at least doubles the array and never goes below 8, so a capacity of 1 grows
            // to 8, then 16, then 32.
            items = Arrays.copyOf(items, Math.max(8, items.length * 2));
        }
        items[size++] = value;
    }

    public void addAll(LongArray other) {
        if (other == null) {
            return;
        }
        for (int i = 0; i < other.size; i++) {
            add(other.items[i]);
        }
    }

    /**
     * The bounds check uses size, not capacity, so slots past size are never read through get.
     */
    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return items[index];
    }
}
