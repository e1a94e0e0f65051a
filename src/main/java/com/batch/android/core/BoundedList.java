package com.batch.android.core;

import java.util.ArrayList;

/**
 * A list that keeps only its newest capacity items: adding past the capacity drops the oldest.
 */
public class BoundedList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    private final int capacity;

    public BoundedList(int capacity) {
        // Room for one extra item, since add briefly holds one past the capacity.
        super(capacity + 1);
        this.capacity = capacity;
    }

    @Override
    public boolean add(T item) {
        super.add(item);
        while (size() > capacity) {
            // Drops from the front: at capacity 3, adding a, b, c, d leaves b, c, d.
            remove(0);
        }
        return true;
    }
}
