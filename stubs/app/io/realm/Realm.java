/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A thread's view of the shared in-memory store. As in Realm, getDefaultInstance() returns the
 * same reference-counted instance for every call on one thread, and each call needs its close().
 *
 * Results and listeners follow Realm's rules: an instance moves to the newest data when it begins
 * or ends a write, on refresh(), and (on a Looper thread other than an IntentService's) when the
 * notification for another commit arrives on its Looper; listeners are called from there.
 */
public class Realm {
    private static final String TAG = "Realm";
    private static final ObjectChangeSet CHANGED = new ObjectChangeSet() {
    };
    private static volatile File _filesDir;
    private static volatile RealmConfiguration _defaultConfiguration;
    private static ExecutorService _asyncExecutor;

    private final RealmConfiguration _configuration;
    private final ObjectStore _store;
    /** Null when this thread cannot receive notifications (no Looper, or an IntentService thread). */
    private final Handler _handler;
    private volatile boolean _closed;
    private boolean _inTransaction;
    /** Bumped whenever this instance moves to newer data; results re-run their query when it changes. */
    long advanceCount;
    /** Guarded by the store. */
    int refCount;
    private final List<RealmResults<?>> _observedResults = new ArrayList<>();
    private final Map<RealmModel, List<RealmObjectChangeListener<RealmModel>>> _objectListeners = new IdentityHashMap<>();

    /**
     * A unit of work run inside a write transaction.
     */
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    Realm(RealmConfiguration configuration, ObjectStore store) {
        _configuration = configuration;
        _store = store;
        // Realm delivers no notifications on an IntentService thread, whose Looper is busy with
        // the intent being handled.
        Looper looper = Looper.myLooper();
        String threadName = Thread.currentThread().getName();
        boolean canNotify = looper != null && (threadName == null || !threadName.startsWith("IntentService["));
        _handler = canNotify ? new Handler(looper) : null;
    }

    // -- setup

    public static synchronized void init(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Non-null context required.");
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _filesDir = appContext.getFilesDir();
        _defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static File filesDir() {
        return _filesDir;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        _defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = _defaultConfiguration;
        if (configuration == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return open(configuration);
    }

    static Realm open(RealmConfiguration configuration) {
        return ObjectStore.forPath(configuration.path()).acquire(configuration);
    }

    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        return ObjectStore.forPath(configuration.path()).instanceCount();
    }

    public RealmConfiguration getConfiguration() {
        return _configuration;
    }

    public String getPath() {
        return _configuration.path();
    }

    public boolean isAutoRefresh() {
        return _handler != null;
    }

    public void refresh() {
        checkOpen();
        if (_inTransaction)
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        advanceCount++;
    }

    public void close() {
        if (_closed || !_store.release(this))
            return;
        // The last close of a thread's instance discards a write it left open.
        if (_inTransaction)
            cancelTransaction();
        _closed = true;
        _observedResults.clear();
        _objectListeners.clear();
    }

    // -- transactions

    public void beginTransaction() {
        checkOpen();
        if (_inTransaction)
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        _store.beginWrite();
        _inTransaction = true;
        advanceCount++;
    }

    public void commitTransaction() {
        checkInTransaction();
        StoreChange change = _store.commitWrite();
        _inTransaction = false;
        advanceCount++;
        _store.publish(change);
    }

    public void cancelTransaction() {
        checkInTransaction();
        _store.rollbackWrite();
        _inTransaction = false;
        advanceCount++;
    }

    public boolean isInTransaction() {
        return !_closed && _inTransaction;
    }

    /** Commits when transaction returns; cancels and rethrows when it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null)
            throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction())
                cancelTransaction();
            else
                Log.w(TAG, "Could not cancel transaction, not currently in a transaction.");
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /**
     * Runs the transaction on a background thread with that thread's own instance. onSuccess is
     * called on this thread's Looper after the commit, even if this instance was closed meanwhile.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        checkOpen();
        if (transaction == null)
            throw new IllegalArgumentException("Transaction should not be null");
        if (onSuccess != null && _handler == null)
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async transaction callbacks must be invoked from a thread with a Looper.");
        final RealmConfiguration configuration = _configuration;
        final Handler callerHandler = _handler;
        asyncExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean committed = false;
                Realm realm = Realm.open(configuration);
                try {
                    realm.executeTransaction(transaction);
                    committed = true;
                } catch (Throwable e) {
                    // Without an OnError callback there is no one to hand the failure to.
                    Log.e(TAG, "Async transaction failed", e);
                } finally {
                    realm.close();
                }
                if (committed && onSuccess != null) {
                    callerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess.onSuccess();
                        }
                    });
                }
            }
        });
    }

    private static synchronized ExecutorService asyncExecutor() {
        if (_asyncExecutor == null) {
            _asyncExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "RealmAsyncTransaction");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return _asyncExecutor;
    }

    // -- queries

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    // -- writes

    /** Stores a copy of object and returns the managed copy; an object already managed is returned as is. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        if (object == null)
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (_store.contains(object))
            return object;
        E copy = detachedCopy(object);
        _store.add(copy);
        return copy;
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        checkInTransaction();
        List<E> managed = new ArrayList<>();
        for (E object : objects)
            managed.add(copyToRealm(object));
        return managed;
    }

    /** An unmanaged copy, usable after this Realm is closed. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        if (object == null || !_store.contains(object))
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        return detachedCopy(object);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : objects)
            copies.add(copyFromRealm(object));
        return copies;
    }

    /** Stores a copy; the object passed in stays unmanaged. */
    public void insert(RealmModel object) {
        checkInTransaction();
        if (object == null)
            throw new IllegalArgumentException("Null object cannot be inserted into Realm.");
        if (!_store.contains(object))
            _store.add(detachedCopy(object));
    }

    public void insert(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        for (RealmModel object : objects)
            insert(object);
    }

    /** Like insert, but an object whose primary key is already stored overwrites that object's fields. */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        if (object == null)
            throw new IllegalArgumentException("Null object cannot be inserted into Realm.");
        if (_store.contains(object))
            return;
        ModelClass model = ModelClass.of(object.getClass());
        RealmModel existing = model.primaryKey == null ? null : _store.findByPrimaryKey(model, model.primaryKeyValue(object));
        if (existing != null)
            model.copy(object, existing);
        else
            _store.add(detachedCopy(object));
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        for (RealmModel object : objects)
            insertOrUpdate(object);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        ModelClass model = ModelClass.of(clazz);
        E object = clazz.cast(model.newInstance());
        model.setPrimaryKey(object, primaryKeyValue);
        _store.add(object);
        return object;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        _store.removeAll(clazz);
    }

    public void deleteAll() {
        checkInTransaction();
        _store.clear();
    }

    void deleteObjects(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        _store.remove(objects);
    }

    // -- used by queries, results and objects

    ObjectStore store() {
        return _store;
    }

    boolean isClosed() {
        return _closed;
    }

    void checkOpen() {
        if (_closed)
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    void checkInTransaction() {
        checkOpen();
        if (!_inTransaction)
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    void checkCanDeliverNotifications(String what) {
        checkOpen();
        if (_handler == null)
            throw new IllegalStateException(what + " needs a Looper thread that is not an IntentService thread.");
    }

    void post(Runnable runnable) {
        _handler.post(runnable);
    }

    // Results are lists, whose equals compares elements, so these look them up by identity.
    void observe(RealmResults<?> results) {
        if (indexOfObserved(results) < 0)
            _observedResults.add(results);
    }

    void unobserve(RealmResults<?> results) {
        int index = indexOfObserved(results);
        if (index >= 0)
            _observedResults.remove(index);
    }

    private int indexOfObserved(RealmResults<?> results) {
        for (int i = 0; i < _observedResults.size(); i++)
            if (_observedResults.get(i) == results)
                return i;
        return -1;
    }

    @SuppressWarnings("unchecked")
    void addObjectListener(RealmModel object, RealmObjectChangeListener<?> listener) {
        checkCanDeliverNotifications("Adding a change listener");
        List<RealmObjectChangeListener<RealmModel>> listeners = _objectListeners.get(object);
        if (listeners == null) {
            listeners = new ArrayList<>();
            _objectListeners.put(object, listeners);
        }
        if (!listeners.contains(listener))
            listeners.add((RealmObjectChangeListener<RealmModel>) listener);
    }

    void removeObjectListeners(final RealmModel object) {
        if (_handler == null || Looper.myLooper() == _handler.getLooper())
            _objectListeners.remove(object);
        else
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _objectListeners.remove(object);
                }
            });
    }

    /** Called by the store after any commit, on the committing thread. */
    void postChange(final StoreChange change) {
        if (_handler == null || _closed)
            return;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(change);
            }
        });
    }

    private void deliver(StoreChange change) {
        if (_closed)
            return;
        if (!_inTransaction)
            advanceCount++;
        for (RealmResults<?> results : new ArrayList<>(_observedResults))
            results.deliverChanges(change);
        for (Map.Entry<RealmModel, List<RealmObjectChangeListener<RealmModel>>> entry : new ArrayList<>(_objectListeners.entrySet())) {
            RealmModel object = entry.getKey();
            if (!change.deleted.contains(object) && !change.changed.contains(object))
                continue;
            for (RealmObjectChangeListener<RealmModel> listener : new ArrayList<>(entry.getValue())) {
                // A listener removed by an earlier one in this round is not called.
                List<RealmObjectChangeListener<RealmModel>> current = _objectListeners.get(object);
                if (current != null && current.contains(listener))
                    listener.onChange(object, CHANGED);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmModel> E detachedCopy(E object) {
        ModelClass model = ModelClass.of(object.getClass());
        E copy = (E) model.newInstance();
        model.copy(object, copy);
        return copy;
    }
}
