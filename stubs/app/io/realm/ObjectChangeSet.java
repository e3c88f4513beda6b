/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

/**
 * Passed to a RealmObjectChangeListener with each change of its object. The app only needs to
 * know that the object changed, so it carries no details.
 */
public interface ObjectChangeSet {
}
