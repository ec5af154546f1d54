/*
 * Presents one flat list in which date header rows are mixed with rows taken from a wrapped record
 * adapter. A subclass supplies the row count and, for each flat position, says whether it is a
 * header and, if not, which record adapter position it maps to. Each list method here then either
 * answers for the header itself or forwards to the record adapter at that mapped position. Headers
 * get one extra view type, numbered after all record types, and are never enabled.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

public abstract class DateSectionedRecordListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ListAdapter mRecordAdapter;

    protected abstract boolean isDateHeader(int position);

    protected abstract int getDateId(int position);

    protected abstract String getDateString(int position);

    /**
     * Only meaningful where isDateHeader is false; the result is used as an index into the wrapped
     * record adapter.
     */
    protected abstract int getRecordAdapterPosition(int position);

    @Override
    public abstract int getCount();

    public DateSectionedRecordListAdapter(final Context context,
            final ListAdapter recordAdapter) {
        mContext = context;
        mRecordAdapter = recordAdapter;
    }

    @Override
    public Object getItem(int position) {
        return (isDateHeader(position)) ? getDateString(position)
                : getRecordAdapter().getItem(getRecordAdapterPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return (isDateHeader(position)) ? getDateId(position)
                : getRecordAdapter().getItemId(getRecordAdapterPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (isDateHeader(position)) ? getDateHeaderView(position, convertView, parent)
                : getRecordAdapter().getView(getRecordAdapterPosition(position), convertView, parent);
    }

    /**
     * With a record adapter of two view types (0 and 1), headers report type 2 and
     * getViewTypeCount returns 3, so a recycled header view is never handed to a record row or the
     * reverse.
     */
    @Override
    public int getItemViewType(int position) {
        // Date headers get their own type of view, which is after all the
        // possible record types
        return (isDateHeader(position)) ? getRecordAdapter().getViewTypeCount()
                : getRecordAdapter().getItemViewType(getRecordAdapterPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // Add one to allow for date headers
        return getRecordAdapter().getViewTypeCount() + 1;
    }

    @Override
    public boolean hasStableIds() {
        return getRecordAdapter().hasStableIds();
    }

    /**
     * Emptiness comes only from the record adapter, so header rows alone do not make the list
     * count as non-empty.
     */
    @Override
    public boolean isEmpty() {
        return getRecordAdapter().isEmpty();
    }

    /**
     * False because header rows are disabled, so the list must ask isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return (isDateHeader(position)) ? false : getRecordAdapter().isEnabled(
                getRecordAdapterPosition(position));
    }

    /**
     * Linear scan over every flat position comparing with equals, so a header matches by its date
     * string and a record by its adapter item; returns -1 when nothing matches.
     */
    public int getPosition(Object item) {
        for (int i = 0; i < getCount(); ++i) {
            if (getItem(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    protected Context getContext() {
        return mContext;
    }

    private View getDateHeaderView(int position, View convertView, ViewGroup parent) {
        // Inflate view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new header view is inflated on every call, and the passed-in convertView is replaced
        // rather than reused.
        convertView = inflater.inflate(R.layout.date_header_list_item, null, false);

        // Set date text
        TextView dateTextView = (TextView) (convertView
                .findViewById(R.id.date_header_list_item_value));
        dateTextView.setText(getDateString(position));

        return convertView;
    }

    protected ListAdapter getRecordAdapter() {
        return mRecordAdapter;
    }
}
