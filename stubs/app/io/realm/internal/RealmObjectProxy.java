/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm.internal;

/**
 * Implemented by Realm's generated proxy classes. Nothing implements it here, because managed
 * objects are the stored instances themselves.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
