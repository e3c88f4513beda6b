/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the store knows about one model class: its persisted fields (the declared, non-static,
 * non-transient fields below RealmObject, so queries use the Java field names as Realm does) and
 * its primary key.
 */
final class ModelClass {
    private static final Map<Class<?>, ModelClass> _cache = new ConcurrentHashMap<>();

    final Class<?> type;
    final Field[] fields;
    final Field primaryKey;
    private final Map<String, Field> _byName;
    private final Constructor<?> _constructor;

    private ModelClass(Class<?> type) {
        this.type = type;
        List<Field> found = new ArrayList<>();
        Field key = null;
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic())
                    continue;
                f.setAccessible(true);
                found.add(f);
                if (f.isAnnotationPresent(PrimaryKey.class))
                    key = f;
            }
        }
        fields = found.toArray(new Field[0]);
        primaryKey = key;
        _byName = new HashMap<>();
        for (Field f : fields)
            _byName.put(f.getName(), f);
        try {
            // Any no-argument constructor is accepted here, private ones included, whereas Realm's
            // annotation processor rejects a model class that declares other constructors without
            // also declaring a public no-argument one.
            _constructor = type.getDeclaredConstructor();
            _constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " must have a no-argument constructor to be stored in Realm", e);
        }
    }

    static ModelClass of(Class<?> type) {
        ModelClass model = _cache.get(type);
        if (model == null) {
            if (!RealmModel.class.isAssignableFrom(type))
                throw new IllegalArgumentException(type.getName() + " is not part of the schema for this Realm (not a RealmModel)");
            model = new ModelClass(type);
            _cache.put(type, model);
        }
        return model;
    }

    String name() {
        return type.getSimpleName();
    }

    Object newInstance() {
        try {
            return _constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not create an instance of " + type.getName(), e);
        }
    }

    Field field(String fieldName) {
        Field f = _byName.get(fieldName);
        if (f == null)
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + name() + "'.");
        return f;
    }

    Object get(Object obj, Field f) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Object primaryKeyValue(Object obj) {
        return primaryKey == null ? null : get(obj, primaryKey);
    }

    void setPrimaryKey(Object obj, Object value) {
        if (primaryKey == null)
            throw new IllegalArgumentException("'" + name() + "' has no primary key defined");
        set(obj, primaryKey, convert(value, primaryKey.getType()));
    }

    /** All field values; Dates are copied because Date is mutable. */
    Object[] read(Object obj) {
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++)
            values[i] = copyValue(get(obj, fields[i]));
        return values;
    }

    void write(Object obj, Object[] values) {
        for (int i = 0; i < fields.length; i++)
            set(obj, fields[i], copyValue(values[i]));
    }

    void copy(Object from, Object to) {
        write(to, read(from));
    }

    /** Whether any field differs from the values saved in before. */
    boolean changedSince(Object obj, Object[] before) {
        for (int i = 0; i < fields.length; i++) {
            Object now = get(obj, fields[i]);
            if (now == null ? before[i] != null : !now.equals(before[i]))
                return true;
        }
        return false;
    }

    private void set(Object obj, Field f, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyValue(Object value) {
        return (value instanceof Date) ? new Date(((Date) value).getTime()) : value;
    }

    /** A primary key given as any Number is stored in the field's own integer type. */
    private Object convert(Object value, Class<?> fieldType) {
        if (value == null) {
            if (fieldType.isPrimitive())
                throw new IllegalArgumentException("Primary key of '" + name() + "' cannot be null");
            return null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (fieldType == int.class || fieldType == Integer.class) return n.intValue();
            if (fieldType == long.class || fieldType == Long.class) return n.longValue();
            if (fieldType == short.class || fieldType == Short.class) return n.shortValue();
            if (fieldType == byte.class || fieldType == Byte.class) return n.byteValue();
        }
        if (fieldType == String.class && value instanceof String)
            return value;
        throw new IllegalArgumentException("Primary key value " + value + " does not match the type of '" + name() + "." + primaryKey.getName() + "'");
    }
}
