/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * What one committed transaction changed, handed to each open Realm so it can notify its
 * listeners. Objects are compared by identity, as the store keeps the managed instances.
 */
final class StoreChange {
    /** Objects that existed before the transaction, still exist, and had a field changed by it. */
    final Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    final Set<Object> deleted = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    final Set<Object> inserted = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    boolean isEmpty() {
        return changed.isEmpty() && deleted.isEmpty() && inserted.isEmpty();
    }
}
