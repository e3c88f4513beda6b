/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * The classes of a DynamicRealm, by name.
 */
public class RealmSchema {
    private final Map<String, RealmObjectSchema> _classes = new HashMap<>();

    RealmSchema() {
    }

    public RealmObjectSchema create(String className) {
        if (_classes.containsKey(className))
            throw new IllegalArgumentException("Class already exists: " + className);
        RealmObjectSchema schema = new RealmObjectSchema(className);
        _classes.put(className, schema);
        return schema;
    }

    /** Null when the class is not in the schema. */
    public RealmObjectSchema get(String className) {
        return _classes.get(className);
    }
}
