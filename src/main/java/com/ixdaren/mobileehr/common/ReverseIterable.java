package com.ixdaren.mobileehr.common;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Lets a for-each loop walk a list from its last element to its first without copying it.
 */
public class ReverseIterable<T> implements Iterable<T> {

    private final List<T> _list;

    public ReverseIterable(List<T> list) {
        _list = list;
    }

    @Override
    public Iterator<T> iterator() {
        final ListIterator<T> listIterator = _list.listIterator(_list.size());
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return listIterator.hasPrevious();
            }

            @Override
            public T next() {
                return listIterator.previous();
            }

            @Override
            public void remove() {
                listIterator.remove();
            }
        };
    }
}
