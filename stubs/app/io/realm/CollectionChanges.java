/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The difference between two evaluations of the same results. An object whose position moved
 * relative to the others is reported as deleted and inserted, as Realm reports moves, so applying
 * the deletions (high to low), then the insertions, turns the old list into the new one.
 */
final class CollectionChanges implements OrderedCollectionChangeSet {
    private static final int[] NONE = new int[0];

    private final State _state;
    private final int[] _deletions;
    private final int[] _insertions;
    private final int[] _changes;

    private CollectionChanges(State state, int[] deletions, int[] insertions, int[] changes) {
        _state = state;
        _deletions = deletions;
        _insertions = insertions;
        _changes = changes;
    }

    static CollectionChanges initial() {
        return new CollectionChanges(State.INITIAL, NONE, NONE, NONE);
    }

    static CollectionChanges between(List<?> before, List<?> after, StoreChange change) {
        Map<Object, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++)
            oldIndex.put(before.get(i), i);
        // Objects in both lists whose order among themselves is unchanged stay in place.
        Set<Object> kept = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        int lastOld = -1;
        for (Object obj : after) {
            Integer index = oldIndex.get(obj);
            if (index != null && index > lastOld) {
                kept.add(obj);
                lastOld = index;
            }
        }
        List<Integer> deletions = new ArrayList<>();
        for (int i = 0; i < before.size(); i++)
            if (!kept.contains(before.get(i)))
                deletions.add(i);
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        for (int i = 0; i < after.size(); i++) {
            Object obj = after.get(i);
            if (!kept.contains(obj))
                insertions.add(i);
            else if (change.changed.contains(obj))
                changes.add(i);
        }
        return new CollectionChanges(State.UPDATE, toArray(deletions), toArray(insertions), toArray(changes));
    }

    boolean isEmpty() {
        return _deletions.length == 0 && _insertions.length == 0 && _changes.length == 0;
    }

    @Override
    public int[] getDeletions() {
        return _deletions.clone();
    }

    @Override
    public int[] getInsertions() {
        return _insertions.clone();
    }

    @Override
    public int[] getChanges() {
        return _changes.clone();
    }

    @Override
    public State getState() {
        return _state;
    }

    private static int[] toArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = values.get(i);
        return array;
    }
}
