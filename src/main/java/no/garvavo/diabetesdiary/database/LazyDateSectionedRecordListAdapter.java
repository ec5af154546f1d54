/*
 * Interleaves date header rows with the rows of a LazyRecordListAdapter, deciding whether a row is
 * a header or a record only when that position is first asked for. Four parallel arrays cache, per
 * list position, whether it is resolved, its type, its index among headers or records, and its
 * header text. All four are sized to getCount(), the number of unique days plus the number of
 * records. An observer on the wrapped adapter refreshes the day count and discards the cache
 * before passing a change on, so positions are rebuilt from the new data.
 */
package no.garvavo.diabetesdiary.database;

import android.content.Context;
import android.database.DataSetObserver;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DateSectionedRecordListAdapter;
import no.garvavo.diabetesdiary.record.Record;

public class LazyDateSectionedRecordListAdapter extends DateSectionedRecordListAdapter {
  private final LazyRecordListAdapter mLazyRecordAdapter;
  private int mNrDays;
  /**
   * Entries of mTypes, mPositions and mDates mean something only where mPosValid is true.
   */
  private boolean[] mPosValid = {};
  private int[] mTypes = new int[] {};
  private int[] mPositions = new int[] {};
  private String[] mDates = new String[] {};
  private static final int DATE_HEADER_TYPE = 0;
  private static final int RECORD_TYPE = 1;

  public LazyDateSectionedRecordListAdapter(Context context, LazyRecordListAdapter lazyRecordListAdapter) {
    super(context, lazyRecordListAdapter);
    mLazyRecordAdapter = lazyRecordListAdapter;
    // This must be read before invalidatePositions below, because getCount and so the array sizes
    // depend on it.
    mNrDays = getNrUniqueDays();
    getRecordAdapter().registerDataSetObserver(new DataSetObserver() {
      @Override public void onChanged() {
        mNrDays = getNrUniqueDays();
        invalidatePositions();
        notifyDataSetChanged();
      }

      @Override public void onInvalidated() {
        mNrDays = getNrUniqueDays();
        invalidatePositions();
        notifyDataSetInvalidated();
      }
    });
    invalidatePositions();
  }

  private int getNrUniqueDays() {
    return mLazyRecordAdapter.getNrUniqueDays();
  }

  /**
   * A new boolean array already holds false everywhere, so every position starts unresolved.
   */
  private void invalidatePositions() {
    mPosValid = new boolean[getCount()];
    mTypes = new int[getCount()];
    mPositions = new int[getCount()];
    mDates = new String[getCount()];
    for(int i=0; i<mPosValid.length; i++)
      mPosValid[i] = false;
  }

  @Override
  public int getCount() {
    // For example, 3 days and 10 records give 13 rows.
    return mNrDays + getRecordAdapter().getCount();
  }

  @Override
  protected String getDateString(int i) {
    if(! mPosValid[i])
      updateTypesAndPositions(i);
    return mDates[i];
  }

  @Override
  protected boolean isDateHeader(int i) {
    if(! mPosValid[i])
      updateTypesAndPositions(i);
    return mTypes[i] == DATE_HEADER_TYPE;
  }

  @Override
  protected int getRecordAdapterPosition(int i) {
    if(! mPosValid[i])
      updateTypesAndPositions(i);
    return mPositions[i];
  }

  @Override
  protected int getDateId(int i) {
    // Every record row has an empty date string, so all record rows share one id; an unresolved
    // position still holds null and maps to 0.
    String date = getDateString(i);
    return date == null ? 0 : date.hashCode();
  }

  /**
   * Resolves rows in order from 0 up to ii, because a row's type depends on the date of the record
   * before it. A header is placed whenever the record at the current record index falls on a
   * different UTC day from the previous row's record.
   */
  private void updateTypesAndPositions(int ii) {
    if(getCount() > 0) {
      int recordAdapterCnt = 0;
      int headerCnt = 0;
      Calendar lastHeaderCalendar = null;
      Calendar laststartCalendar = null;
      int i = 0;
      while(i < getCount() && i <= ii) {
        if(! mPosValid[i]) {
          if(laststartCalendar == null && i > 0) {
            // having something in previous position
            // use the same date
            Record r = (Record) getRecordAdapter().getItem(mTypes[i-1] == DATE_HEADER_TYPE ? recordAdapterCnt : recordAdapterCnt - 1 );
            if(r != null) {
              laststartCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
              // secs is multiplied by 1000 because Date takes milliseconds.
              laststartCalendar.setTime(new Date(Long.valueOf(r.secs)*1000));
            }
          }
          // A row right after a header reuses that header's date, since it shows the same record.
          Calendar startCalendar = lastHeaderCalendar;
          if(startCalendar == null) {
            Record r = (Record) getRecordAdapter().getItem(recordAdapterCnt);
            if(r != null) {
              startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
              startCalendar.setTime(new Date(Long.valueOf(r.secs)*1000));
            } else {
              // record not available yet, leave this position unresolved
              i++;
              continue;
            }
          }
          // Trace: row 0 has no previous date and becomes a header for record 0. Row 1 reuses that
          // date, matches and becomes record 0. Row 2 becomes a header only if record 1 falls on
          // another UTC day and year.
          if(laststartCalendar == null || ! (laststartCalendar.get(Calendar.DAY_OF_YEAR) == startCalendar.get(Calendar.DAY_OF_YEAR) && laststartCalendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR))) {
            mTypes[i] = DATE_HEADER_TYPE;
            mPositions[i] = headerCnt;
            DateFormat df = DateFormat.getDateInstance();
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDates[i] = df.format(startCalendar.getTime());
            lastHeaderCalendar = startCalendar;
            headerCnt++;
          } else {
            mTypes[i] = RECORD_TYPE;
            mPositions[i] = recordAdapterCnt;
            mDates[i] = "";
            recordAdapterCnt++;
            lastHeaderCalendar = null;
          }
          mPosValid[i] = true;
          laststartCalendar = startCalendar;
        } else {
          // Already resolved rows only advance the counters, so later rows still get correct
          // header and record indices.
          if(mTypes[i] == DATE_HEADER_TYPE) {
            headerCnt++;
          } else if(mTypes[i] == RECORD_TYPE) {
            recordAdapterCnt++;
          }
        }
        i++;
      }
    }
  }
}
