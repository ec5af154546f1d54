/*
 * Wraps another ListAdapter and forwards count, items, ids and views to it, while relaying its
 * change and invalidation events to this adapter's own observers. Subclasses can reach the wrapped
 * adapter through getDecoratedAdapter to override part of the behaviour.
 */
package no.garvavo.diabetesdiary;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class ListAdapterDecorator extends BaseAdapter implements ListAdapter {
    private final ListAdapter mDecoratedAdapter;

    public ListAdapterDecorator(ListAdapter decoratedAdapter) {
        mDecoratedAdapter = decoratedAdapter;
        // Without this relay, views bound to the wrapper would not refresh when the wrapped
        // adapter's data changes.
        mDecoratedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }
    protected ListAdapter getDecoratedAdapter() {
        return mDecoratedAdapter;
    }

    @Override
    public int getCount() {
        return mDecoratedAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDecoratedAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDecoratedAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only these four calls are forwarded; view type count and stable ids come from
        // BaseAdapter's defaults, not from the wrapped adapter.
        return mDecoratedAdapter.getView(position, convertView, parent);
    }

}
