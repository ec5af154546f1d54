/*
 * Wraps another ListAdapter and draws at most one chosen row inside the marked_list_item frame,
 * leaving every other row to the wrapped adapter. The marked row gets its own view type, numbered
 * after the wrapped adapter's types. The list therefore never hands a framed view to the wrapped
 * adapter for reuse, or a plain view to the marked row.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MarkingListAdapter extends ListAdapterDecorator {

    private final Context mContext;
    /**
     * ListView.INVALID_POSITION (-1) means no row is marked.
     */
    private int mMarkedPosition = ListView.INVALID_POSITION;


    public MarkingListAdapter(Context context, ListAdapter adapter) {
        super(adapter);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(mMarkedPosition != ListView.INVALID_POSITION && position == mMarkedPosition) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The frame is inflated fresh each time and convertView is ignored. The wrapped view
            // is built inside it and added to its marked_list_item_orig container.
            View v = inflater.inflate(R.layout.marked_list_item, null, false);
            // Pass null as convertView so that adapter won't try to inflate view
            // of hartcoded layout that is not marked
            View inner = getDecoratedAdapter().getView(position, null, (ViewGroup)v);
            ((ViewGroup)v.findViewById(R.id.marked_list_item_orig)).addView(inner);
            return v;
        } else {
            // Inflate other items normally
            return super.getView(position, convertView, parent);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Example: a wrapped adapter with types 0 and 1 gives a count of 3, and the marked row
        // uses type 2.
        return getDecoratedAdapter().getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(mMarkedPosition != ListView.INVALID_POSITION && position == mMarkedPosition) {
            return getDecoratedAdapter().getViewTypeCount();
        } else {
            return getDecoratedAdapter().getItemViewType(position);
        }
    }

    /**
     * The position is not range-checked. A position beyond the end matches no row, so nothing is
     * drawn as marked.
     */
    public void setMarkedPosition(int position) {
        mMarkedPosition = position;
        this.notifyDataSetChanged();
    }

    public void unsetMarkedPosition() {
        // Notifies only when a row was marked. Any real position is greater than -1.
        if (mMarkedPosition > ListView.INVALID_POSITION) {
            mMarkedPosition = ListView.INVALID_POSITION;
            this.notifyDataSetChanged();
        }
    }
}
