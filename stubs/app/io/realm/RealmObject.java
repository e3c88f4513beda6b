/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

/**
 * Base class of the stored model classes. A managed object is the stored instance itself.
 */
public abstract class RealmObject implements RealmModel {
    /** The store this object was put in; kept after a delete, so a deleted object still counts as managed. */
    transient volatile ObjectStore _store;

    /** The listener is called on this thread's Looper after each commit that changes or deletes this object. */
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener should not be null");
        ObjectStore store = _store;
        if (store == null)
            throw new IllegalArgumentException("Cannot add listener to an unmanaged RealmObject (created outside of Realm)");
        Realm realm = store.instanceForCurrentThread();
        if (realm == null)
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        realm.addObjectListener(this, listener);
    }

    public final void removeAllChangeListeners() {
        ObjectStore store = _store;
        if (store == null)
            throw new IllegalArgumentException("Cannot remove listeners from this unmanaged RealmObject (created outside of Realm)");
        store.removeObjectListeners(this);
    }
}
