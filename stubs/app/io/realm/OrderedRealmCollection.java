/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.List;

/**
 * An ordered collection of managed objects: live results or a fixed snapshot.
 */
public interface OrderedRealmCollection<E> extends List<E> {
    OrderedRealmCollectionSnapshot<E> createSnapshot();

    /** False once the Realm instance the collection belongs to is closed. */
    boolean isValid();

    boolean isManaged();
}
