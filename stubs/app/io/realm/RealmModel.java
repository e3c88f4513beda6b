/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

/**
 * Marks a class whose instances can be stored.
 */
public interface RealmModel {
}
