/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The data behind one Realm file path, shared by every Realm instance of every thread in the
 * process. Managed objects are the stored instances themselves, so a setter called on one inside a
 * transaction changes the stored data directly.
 *
 * One writer at a time holds the write lock from beginTransaction to commit or cancel. At the
 * start of a write the field values of every stored object are saved, so a cancel can put them
 * back and a commit can tell which objects changed. Threads that are not writing see the object
 * lists as of the last commit; the writer sees its own inserts and deletes at once.
 */
final class ObjectStore {
    private static final Map<String, ObjectStore> _stores = new HashMap<>();

    private final ReentrantLock _writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmModel>> _live = new HashMap<>();
    private final Map<Class<?>, List<RealmModel>> _committed = new HashMap<>();
    private final Set<RealmModel> _liveSet = Collections.newSetFromMap(new IdentityHashMap<RealmModel, Boolean>());
    /** Field values at the start of the current write; null when no write is open. */
    private Map<RealmModel, Object[]> _before;
    private final Set<Class<?>> _touched = new HashSet<>();
    /** One Realm instance per thread, reference counted like Realm's own per-thread cache. */
    private final Map<Thread, Realm> _instances = new HashMap<>();

    static ObjectStore forPath(String path) {
        synchronized (_stores) {
            ObjectStore store = _stores.get(path);
            if (store == null) {
                store = new ObjectStore();
                _stores.put(path, store);
            }
            return store;
        }
    }

    // -- instances

    synchronized Realm acquire(RealmConfiguration configuration) {
        Thread thread = Thread.currentThread();
        Realm realm = _instances.get(thread);
        if (realm == null) {
            realm = new Realm(configuration, this);
            _instances.put(thread, realm);
        }
        realm.refCount++;
        return realm;
    }

    /** Drops one reference; true when it was the last, and the instance is then forgotten. */
    synchronized boolean release(Realm realm) {
        if (--realm.refCount > 0)
            return false;
        for (Map.Entry<Thread, Realm> entry : _instances.entrySet()) {
            if (entry.getValue() == realm) {
                _instances.remove(entry.getKey());
                break;
            }
        }
        return true;
    }

    synchronized int instanceCount() {
        int count = 0;
        for (Realm realm : _instances.values())
            count += realm.refCount;
        return count;
    }

    synchronized Realm instanceForCurrentThread() {
        return _instances.get(Thread.currentThread());
    }

    void removeObjectListeners(RealmModel obj) {
        List<Realm> realms;
        synchronized (this) {
            realms = new ArrayList<>(_instances.values());
        }
        for (Realm realm : realms)
            realm.removeObjectListeners(obj);
    }

    /** Hands a commit to every open instance; each notifies its listeners on its own looper. */
    void publish(StoreChange change) {
        if (change.isEmpty())
            return;
        List<Realm> realms;
        synchronized (this) {
            realms = new ArrayList<>(_instances.values());
        }
        for (Realm realm : realms)
            realm.postChange(change);
    }

    // -- transactions

    void beginWrite() {
        // Blocks while another thread writes, as Realm's write lock does.
        _writeLock.lock();
        try {
            synchronized (this) {
                _before = new IdentityHashMap<>();
                for (List<RealmModel> objects : _committed.values())
                    for (RealmModel obj : objects)
                        _before.put(obj, ModelClass.of(obj.getClass()).read(obj));
                _touched.clear();
            }
        } catch (RuntimeException e) {
            _writeLock.unlock();
            throw e;
        }
    }

    StoreChange commitWrite() {
        try {
            synchronized (this) {
                StoreChange change = new StoreChange();
                for (Map.Entry<RealmModel, Object[]> entry : _before.entrySet()) {
                    RealmModel obj = entry.getKey();
                    if (!_liveSet.contains(obj)) {
                        change.deleted.add(obj);
                        continue;
                    }
                    if (ModelClass.of(obj.getClass()).changedSince(obj, entry.getValue()))
                        change.changed.add(obj);
                }
                for (Class<?> type : _touched) {
                    List<RealmModel> objects = _live.get(type);
                    for (RealmModel obj : objects)
                        if (!_before.containsKey(obj))
                            change.inserted.add(obj);
                    _committed.put(type, new ArrayList<>(objects));
                }
                _before = null;
                _touched.clear();
                return change;
            }
        } finally {
            _writeLock.unlock();
        }
    }

    void rollbackWrite() {
        try {
            synchronized (this) {
                for (Map.Entry<RealmModel, Object[]> entry : _before.entrySet())
                    ModelClass.of(entry.getKey().getClass()).write(entry.getKey(), entry.getValue());
                for (Class<?> type : _touched) {
                    List<RealmModel> committed = _committed.get(type);
                    _live.put(type, committed == null ? new ArrayList<RealmModel>() : new ArrayList<>(committed));
                }
                _liveSet.clear();
                for (List<RealmModel> objects : _committed.values())
                    _liveSet.addAll(objects);
                _before = null;
                _touched.clear();
            }
        } finally {
            _writeLock.unlock();
        }
    }

    // -- reads

    synchronized boolean contains(Object obj) {
        return _liveSet.contains(obj);
    }

    /** A copy of the objects of one class: the writer's current list, or the last committed one. */
    synchronized List<RealmModel> objects(Class<?> type, boolean live) {
        List<RealmModel> objects = (live ? _live : _committed).get(type);
        return objects == null ? new ArrayList<RealmModel>() : new ArrayList<>(objects);
    }

    synchronized RealmModel findByPrimaryKey(ModelClass model, Object key) {
        List<RealmModel> objects = _live.get(model.type);
        if (objects == null)
            return null;
        for (RealmModel obj : objects)
            if (sameKey(model.primaryKeyValue(obj), key))
                return obj;
        return null;
    }

    // -- writes (the caller has checked that its Realm holds the write)

    synchronized void add(RealmModel obj) {
        ModelClass model = ModelClass.of(obj.getClass());
        if (model.primaryKey != null) {
            Object key = model.primaryKeyValue(obj);
            if (findByPrimaryKey(model, key) != null)
                throw new IllegalArgumentException("Primary key value already exists: " + key + " (" + model.name() + "." + model.primaryKey.getName() + ")");
        }
        List<RealmModel> objects = _live.get(model.type);
        if (objects == null) {
            objects = new ArrayList<>();
            _live.put(model.type, objects);
        }
        objects.add(obj);
        _liveSet.add(obj);
        _touched.add(model.type);
        if (obj instanceof RealmObject)
            ((RealmObject) obj)._store = this;
    }

    synchronized void remove(Collection<? extends RealmModel> toRemove) {
        final Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (RealmModel obj : toRemove)
            if (_liveSet.remove(obj))
                doomed.add(obj);
        if (doomed.isEmpty())
            return;
        for (Map.Entry<Class<?>, List<RealmModel>> entry : _live.entrySet()) {
            List<RealmModel> objects = entry.getValue();
            int before = objects.size();
            for (int i = objects.size() - 1; i >= 0; i--)
                if (doomed.contains(objects.get(i)))
                    objects.remove(i);
            if (objects.size() != before)
                _touched.add(entry.getKey());
        }
    }

    synchronized void removeAll(Class<?> type) {
        List<RealmModel> objects = _live.get(type);
        if (objects == null || objects.isEmpty())
            return;
        for (RealmModel obj : objects)
            _liveSet.remove(obj);
        objects.clear();
        _touched.add(type);
    }

    synchronized void clear() {
        for (Class<?> type : new ArrayList<>(_live.keySet()))
            removeAll(type);
    }

    private static boolean sameKey(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).longValue() == ((Number) b).longValue();
        return a == null ? b == null : a.equals(b);
    }
}
