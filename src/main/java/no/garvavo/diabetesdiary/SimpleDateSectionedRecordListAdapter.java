package no.garvavo.diabetesdiary;

import android.content.Context;
import android.database.DataSetObserver;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.record.Record;

/**
 * Puts a date header before the first record of each UTC day of an in-memory record adapter, in
 * the adapter's order. LazyDateSectionedRecordListAdapter does the same for the database-backed
 * adapter. The rows are worked out again whenever the wrapped adapter's data changes.
 */
public class SimpleDateSectionedRecordListAdapter extends DateSectionedRecordListAdapter {
    /** Per row: the record adapter position, or -1 for a header. */
    private final List<Integer> mPositions = new ArrayList<Integer>();
    /** Per row: the header text, or "" for a record. */
    private final List<String> mDates = new ArrayList<String>();

    public SimpleDateSectionedRecordListAdapter(Context context, RecordListAdapter recordListAdapter) {
        super(context, recordListAdapter);
        recordListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateRows();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                updateRows();
                notifyDataSetInvalidated();
            }
        });
        updateRows();
    }

    private void updateRows() {
        mPositions.clear();
        mDates.clear();
        DateFormat df = DateFormat.getDateInstance();
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int lastDay = -1;
        for (int i = 0; i < getRecordAdapter().getCount(); i++) {
            Record record = (Record) getRecordAdapter().getItem(i);
            cal.setTime(new Date(Long.valueOf(record.secs) * 1000));
            int day = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
            if (day != lastDay) {
                mPositions.add(-1);
                mDates.add(df.format(cal.getTime()));
                lastDay = day;
            }
            mPositions.add(i);
            mDates.add("");
        }
    }

    @Override
    public int getCount() {
        return mPositions.size();
    }

    @Override
    protected boolean isDateHeader(int position) {
        return mPositions.get(position) < 0;
    }

    @Override
    protected int getDateId(int position) {
        return getDateString(position).hashCode();
    }

    @Override
    protected String getDateString(int position) {
        return mDates.get(position);
    }

    @Override
    protected int getRecordAdapterPosition(int position) {
        return mPositions.get(position);
    }
}
