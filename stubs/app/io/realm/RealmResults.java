/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The live result of a query. It re-runs its query whenever its Realm instance has moved to newer
 * data (and on every access inside a write), while an iterator always walks a snapshot taken when
 * it was created, so the loop body may change or delete the objects it visits. Results with
 * listeners keep, outside a write, the rows they last reported until the next notice reaches them,
 * so a listener never sees rows it was not told of.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm _realm;
    private final RealmQuery<E> _query;
    private boolean _loaded;
    private List<E> _rows = Collections.emptyList();
    private long _rowsAt = -1;
    /** The rows the listeners last heard about; changes are reported against these. */
    private List<E> _delivered;
    private final List<RealmChangeListener<RealmResults<E>>> _listeners = new ArrayList<>();
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> _collectionListeners = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query, boolean async) {
        _realm = realm;
        _query = query;
        if (async) {
            realm.post(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            });
        } else {
            _loaded = true;
        }
    }

    private List<E> rows() {
        _realm.checkOpen();
        if (!_loaded)
            return Collections.emptyList();
        if (_delivered != null && !_realm.isInTransaction())
            return _delivered;
        if (_realm.isInTransaction() || _rowsAt != _realm.advanceCount) {
            _rows = _query.evaluate();
            _rowsAt = _realm.advanceCount;
        }
        return _rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return Collections.unmodifiableList(new ArrayList<>(rows())).listIterator(index);
    }

    @Override
    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return new OrderedRealmCollectionSnapshot<>(_realm, new ArrayList<>(rows()));
    }

    @Override
    public boolean isValid() {
        return !_realm.isClosed();
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    // -- listeners, called on this thread's Looper after each commit that changes these results

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        checkListener(listener);
        if (!_listeners.contains(listener))
            _listeners.add(listener);
        startObserving();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        checkListener(listener);
        if (!_collectionListeners.contains(listener))
            _collectionListeners.add(listener);
        startObserving();
    }

    // Removing never fails on a closed Realm: closing already dropped every listener.
    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        _listeners.remove(listener);
        stopObservingIfUnused();
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        _collectionListeners.remove(listener);
        stopObservingIfUnused();
    }

    private void checkListener(Object listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener should not be null");
        _realm.checkCanDeliverNotifications("A change listener");
    }

    private void startObserving() {
        if (_delivered == null && _loaded)
            _delivered = new ArrayList<>(rows());
        _realm.observe(this);
    }

    private void stopObservingIfUnused() {
        if (_listeners.isEmpty() && _collectionListeners.isEmpty()) {
            _realm.unobserve(this);
            _delivered = null;
        }
    }

    private void load() {
        if (_realm.isClosed())
            return;
        _loaded = true;
        _rowsAt = -1;
        if (_listeners.isEmpty() && _collectionListeners.isEmpty())
            return;
        _delivered = new ArrayList<>(rows());
        notifyListeners(CollectionChanges.initial());
    }

    /** Called by the Realm on its Looper after a commit. */
    void deliverChanges(StoreChange change) {
        if (!_loaded || _realm.isClosed())
            return;
        List<E> before = _delivered != null ? _delivered : Collections.<E>emptyList();
        List<E> now = _query.evaluate();
        CollectionChanges changes = CollectionChanges.between(before, now, change);
        _delivered = now;
        if (!changes.isEmpty())
            notifyListeners(changes);
    }

    private void notifyListeners(OrderedCollectionChangeSet changes) {
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(_listeners))
            if (_listeners.contains(listener))
                listener.onChange(this);
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(_collectionListeners))
            if (_collectionListeners.contains(listener))
                listener.onChange(this, changes);
    }
}
