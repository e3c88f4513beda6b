/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * One object of a DynamicRealm, with its fields by name.
 */
public class DynamicRealmObject {
    private final Map<String, Object> _values = new HashMap<>();

    public void set(String fieldName, Object value) {
        _values.put(fieldName, value);
    }
}
