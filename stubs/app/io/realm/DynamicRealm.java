/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

/**
 * The untyped view of a Realm that a migration works on. A store here is always created in
 * memory at the current schema, so no migration runs against it; these classes exist for the
 * app's migration code.
 */
public class DynamicRealm {
    private final RealmSchema _schema = new RealmSchema();

    public RealmSchema getSchema() {
        return _schema;
    }
}
