package android.nirvana.core.async.internal;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A priority work queue that refuses new elements once it holds capacity of them, so a thread pool
 * grows past its core size instead of queueing without end. Comparable elements are ordered by
 * their own order; others count as equal.
 */
public class BoundedPriorityQueue<E> extends PriorityBlockingQueue<E> {
    private final int capacity;

    public BoundedPriorityQueue(int capacity) {
        super(Math.max(1, capacity), new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
                    return ((Comparable<E>) a).compareTo(b);
                }
                return 0;
            }
        });
        this.capacity = capacity;
    }

    @Override
    public boolean offer(E e) {
        synchronized (this) {
            if (size() >= capacity) {
                return false;
            }
            return super.offer(e);
        }
    }

    /**
     * Also removes an element that stands for o (a wrapper whose equals accepts o).
     */
    @Override
    public boolean remove(Object o) {
        if (super.remove(o)) {
            return true;
        }
        for (E e : this) {
            if (e != null && e.equals(o)) {
                return super.remove(e);
            }
        }
        return false;
    }
}
