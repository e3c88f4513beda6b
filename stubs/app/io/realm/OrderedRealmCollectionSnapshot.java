/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * A fixed membership taken from results: later commits do not add or remove elements, though the
 * objects themselves stay live.
 */
public class OrderedRealmCollectionSnapshot<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm _realm;
    private final List<E> _rows;

    OrderedRealmCollectionSnapshot(Realm realm, List<E> rows) {
        _realm = realm;
        _rows = rows;
    }

    @Override
    public E get(int location) {
        _realm.checkOpen();
        return _rows.get(location);
    }

    @Override
    public int size() {
        _realm.checkOpen();
        return _rows.size();
    }

    @Override
    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return this;
    }

    @Override
    public boolean isValid() {
        return !_realm.isClosed();
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    /** Deletes every object of the snapshot that still exists; needs a write transaction. */
    @SuppressWarnings("unchecked")
    public boolean deleteAllFromRealm() {
        _realm.checkInTransaction();
        if (_rows.isEmpty())
            return false;
        _realm.deleteObjects((List<? extends RealmModel>) _rows);
        return true;
    }
}
