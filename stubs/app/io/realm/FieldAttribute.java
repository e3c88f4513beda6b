/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

/**
 * Extra properties of a field added in a migration.
 */
public enum FieldAttribute {
    PRIMARY_KEY
}
