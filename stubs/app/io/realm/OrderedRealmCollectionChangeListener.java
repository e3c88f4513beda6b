/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

/**
 * Told which positions of ordered results were deleted, inserted or changed by a commit.
 */
public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
