/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one class in a DynamicRealm.
 */
public class RealmObjectSchema {
    private final String _className;
    private final Map<String, Class<?>> _fields = new LinkedHashMap<>();

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    RealmObjectSchema(String className) {
        _className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (_fields.containsKey(fieldName))
            throw new IllegalArgumentException("Field already exists in '" + _className + "': " + fieldName);
        _fields.put(fieldName, fieldType);
        return this;
    }

    /** Applies function to every stored object of the class; a DynamicRealm here holds none. */
    public RealmObjectSchema transform(Function function) {
        return this;
    }
}
