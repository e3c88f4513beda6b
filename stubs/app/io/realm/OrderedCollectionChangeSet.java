/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

/**
 * What changed in ordered results since their listeners were last called. Deletions are indices
 * in the old list, insertions and changes indices in the new one, each in ascending order.
 */
public interface OrderedCollectionChangeSet {
    enum State {
        /** The first call, when async results have loaded. */
        INITIAL,
        UPDATE
    }

    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();

    State getState();
}
