/*
 * Adapts a java.util.PriorityQueue to the Buffer interface, so get() peeks at and remove() takes
 * out the element the comparator ranks least. Both throw BufferUnderflowException on an empty
 * buffer. The other Collection methods pass straight to the queue.
 */
package com.zentario.jmapandroidsdk.main;

import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * A Buffer whose remove() and get() give the least element by the given comparator.
 */
public class PriorityBuffer extends AbstractCollection implements Buffer {
    private final PriorityQueue<Object> queue;

    @SuppressWarnings("unchecked")
    public PriorityBuffer(Comparator comparator) {
        // The initial capacity 11 only sizes the backing array, which grows as needed. A null
        // comparator falls back to natural ordering, which then requires Comparable elements.
        queue = new PriorityQueue<>(11, comparator);
    }

    @Override
    public boolean add(Object o) {
        return queue.add(o);
    }

    @Override
    public Object remove() {
        // Checked first because poll would return null on an empty queue, where the Buffer
        // contract reports underflow instead.
        if (queue.isEmpty()) throw new BufferUnderflowException("The buffer is already empty");
        return queue.poll();
    }

    @Override
    public Object get() {
        if (queue.isEmpty()) throw new BufferUnderflowException("The buffer is already empty");
        return queue.peek();
    }

    @Override
    public boolean remove(Object o) {
        return queue.remove(o);
    }

    @Override
    public Iterator iterator() {
        // The iterator walks the heap's internal order, not sorted order; only remove() and get()
        // follow the comparator.
        return queue.iterator();
    }

    @Override
    public int size() {
        return queue.size();
    }
}
