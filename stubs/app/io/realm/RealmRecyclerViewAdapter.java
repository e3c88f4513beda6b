/*
 * Stand-in for io.realm:android-adapters' RealmRecyclerViewAdapter, part of the Realm database
 * stand-in (Realm's native core cannot run on a desktop JVM), with only the members this app calls.
 */
package io.realm;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over managed results. With autoUpdate, while attached to a RecyclerView
 * it listens to the results and tells the RecyclerView about each removed, inserted and changed
 * row, so observers see one notifyItemInserted per new element.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean _hasAutoUpdates;
    private final OrderedRealmCollectionChangeListener<RealmResults<T>> _listener;
    @Nullable
    private final OrderedRealmCollection<T> _adapterData;

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        if (data != null && !data.isManaged())
            throw new IllegalStateException("Only use this adapter with managed RealmCollection, for un-managed lists you can just use the BaseRecyclerViewAdapter");
        _adapterData = data;
        _hasAutoUpdates = autoUpdate;
        _listener = autoUpdate ? createListener() : null;
    }

    private OrderedRealmCollectionChangeListener<RealmResults<T>> createListener() {
        return new OrderedRealmCollectionChangeListener<RealmResults<T>>() {
            @Override
            public void onChange(RealmResults<T> results, OrderedCollectionChangeSet changeSet) {
                if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                    notifyDataSetChanged();
                    return;
                }
                // Deletions are old positions: remove from the highest down so the lower ones
                // stay valid. Insertions and changes are positions in the new list.
                int[] deletions = changeSet.getDeletions();
                for (int i = deletions.length - 1; i >= 0; i--)
                    notifyItemRemoved(deletions[i]);
                for (int position : changeSet.getInsertions())
                    notifyItemInserted(position);
                for (int position : changeSet.getChanges())
                    notifyItemChanged(position);
            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (_hasAutoUpdates && isDataValid() && _adapterData instanceof RealmResults)
            ((RealmResults<T>) _adapterData).addChangeListener(_listener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (_hasAutoUpdates && isDataValid() && _adapterData instanceof RealmResults)
            ((RealmResults<T>) _adapterData).removeChangeListener(_listener);
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? _adapterData.size() : 0;
    }

    /** Null when the data is gone (its Realm closed). */
    @Nullable
    public T getItem(int index) {
        return isDataValid() ? _adapterData.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return _adapterData;
    }

    private boolean isDataValid() {
        return _adapterData != null && _adapterData.isValid();
    }
}
