package no.garvavo.diabetesdiary.diastat;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.garvavo.diabetesdiary.ArrayRecordListAdapter;
import no.garvavo.diabetesdiary.DateSectionedRecordListAdapter;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.MarkingListAdapter;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.SimpleDateSectionedRecordListAdapter;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;
import no.garvavo.diabetesdiary.record.RecordID;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

/**
 * Activity for showing the list of matches when finding records of "similar situation"
 */
public class ShowMatchingRecordsActivity extends AppCompatActivity {
    private final static String TAG = LogUtils.makeLogTag("ShowMatchingRecordsActivity");

    /**
     * Controls scrolling in setCurrentMatch. INITIAL scrolls both lists, USERCLICKED scrolls only
     * the lower list, and RESUME only re-marks the rows.
     */
    private enum SetMatchReason {
        INITIAL, // Initial load of activity
        RESUME, // Resuming from paused activity
        USERCLICKED // User clicked on a new match
    }

    /**
     * Index of the current match, restored from savedInstanceState
     */
    private int mCurrentMatch = 0;

    /**
     * Array of matches to display - if empty, shows a header explaining there are no matches
     */
    private List<RecordID> mMatches = new ArrayList<RecordID>();

    /**
     * List of records that the user has
     */
    private List<Record> mRecords = new ArrayList<Record>();

    /**
     * Array of the distance between the record as displayed and the "current" record
     */
    private List<Double> mDistances = new ArrayList<Double>();

    /**
     * Adapter for the list of all records in the database
     */
    private ArrayRecordListAdapter mArrayRecordListAdapter;

    /**
     * Date-sectioned adapter for the list of all records
     */
    private DateSectionedRecordListAdapter mDateAdapter;

    /**
     * Marking adapter for the list of all records
     */
    private MarkingListAdapter mMarkingAdapter;

    /**
     * Array adapter that displays matching records in the top section of the screen
     */
    private MatchResultAdapter mUpperArrayAdapter;

    /**
     * Marking adapter for the upper list
     */
    private MarkingListAdapter mUpperMarkingAdapter;

    /**
     * The size used to make one match relevant when displaying the list of best matches
     */
    public final static double MATCH_DISTANCE_LIMIT = 0.05;

    /**
     * The max number of matches to return in a result set
     */
    public final static int MAX_NR_MATCHES = 20;

    /**
     * The max time difference between insulin and following glucose test for the upper match display
     */
    private static final int MAX_GLUCOSE_DIFF_HOURS = 12;

    public static final String EXTRA_MATCHES = "matches";
    public static final String EXTRA_DISTANCES = "distances";

    private boolean mHelpViewSetupOnce = false;
    private boolean mRetainShowHelp = false;
    /**
     * Maps each anchor view to the help layout that setupHelpView places over it.
     */
    private final Map<Integer, Integer> mHelpViewMapping = new HashMap<Integer, Integer>() {{
        put(R.id.showmatch_container, R.id.showmatch_container_help);
        put(R.id.situation_similar_container, R.id.situation_similar_container_help);
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set this activity up so we can handle presentation of the help screen
        setContentView(R.layout.show_matching_records_help_wrapper);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(R.string.situationmatch_sorted_by_relevance);

        // Set us up the adapter
        mArrayRecordListAdapter = new ArrayRecordListAdapter(this, R.layout.list_item, mRecords, true);
        mDateAdapter = new SimpleDateSectionedRecordListAdapter(this, mArrayRecordListAdapter);
        mMarkingAdapter = new MarkingListAdapter(this, mDateAdapter);
        ListView lv = (ListView) findViewById(R.id.showmatch_list);
        lv.setAdapter(mMarkingAdapter);

        Object[] tempMatches, tempDistances;

        // Load variables from instance state
        if (savedInstanceState!=null) {
            // Saved state takes precedence over the intent. The saved lists were already filtered,
            // so filtering them again keeps them unchanged.
            tempMatches = (Object[])savedInstanceState.getSerializable(EXTRA_MATCHES);
            tempDistances = (Object[])savedInstanceState.getSerializable(EXTRA_DISTANCES);
            mCurrentMatch = savedInstanceState.getInt("currentmatch");
            mRetainShowHelp = savedInstanceState.getBoolean("retain_helpscreen");
        } else {
            tempMatches = (Object[]) getIntent().getSerializableExtra(EXTRA_MATCHES);
            tempDistances = (Object[]) getIntent().getSerializableExtra(EXTRA_DISTANCES);
        }

        mMatches = new ArrayList<RecordID>();
        mDistances = new ArrayList<Double>();

        // Filter out matches that have too large a distance value
        for (int i = 0; i < tempMatches.length; ++i) {
            if ((Double)tempDistances[i] < MATCH_DISTANCE_LIMIT) {
                mMatches.add((RecordID) tempMatches[i]);
                mDistances.add((Double) tempDistances[i]);
            }
        }
        if (mMatches.size()==0) {
            // Show the "no match"-layer
            findViewById(R.id.showmatch_list).setVisibility(View.INVISIBLE);
            getSupportActionBar().setTitle(R.string.situationmatch_no_hits);
            findViewById(R.id.showmatch_no_match_explanation).setVisibility(View.VISIBLE);
            // Tells apart "there were matches, but none close enough" from "there were no matches
            // at all".
            if (tempMatches.length>0) {
                ((TextView)findViewById(R.id.showmatch_no_match_explanation_title)).setText(R.string.no_close_enough_matches);
            } else {
                ((TextView)findViewById(R.id.showmatch_no_match_explanation_title)).setText(R.string.not_enough_observations);
                ((TextView)findViewById(R.id.showmatch_no_match_explanation_summary)).setText(R.string.situationmatch_not_enough_observations_explanation);
            }
        } else {
            findViewById(R.id.showmatch_no_match_explanation).setVisibility(View.GONE);
        }

        // Read in all records
        SyncDBSession db = null;
        try {
            db = new SyncDBSession(((DiabetesDiaryApplication) getApplication()).getDBInstance());
            mRecords = db.queryRecords(SyncDBSession.ALL_RECORD_CLASSES,
                    Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)) );
            // Newest-first order is required by getNextGlucoseRecord, which walks the list from
            // its oldest end.
            Collections.sort(mRecords, RecordDateComparator.NEWEST_FIRST);
            mArrayRecordListAdapter.setRecords(mRecords);
        } finally {
            if (db!=null) db.close();
        }

        // Now that we have the records, we may create the upper list showing all matches in sorted order
        ListView upper = (ListView) findViewById(R.id.showmatch_list_current);
        List<MatchResultAdapter.RowData> upperRows = new ArrayList<>();
        for (int i = 0; i < mMatches.size(); ++i) {
            MatchResultAdapter.RowData data = new MatchResultAdapter.RowData();
            // Every match id is cast to an InsulinRecord. An id not found among the records gives
            // null.
            data.insulin = (InsulinRecord)getRecordFromId(mMatches.get(i));
            data.glucose = getNextGlucoseRecord(data.insulin);
            upperRows.add(data);
        }
        // Set the adapter for the upper list
        mUpperArrayAdapter = new MatchResultAdapter(this, R.layout.match_list_item, upperRows, MAX_GLUCOSE_DIFF_HOURS);
        mUpperMarkingAdapter = new MarkingListAdapter(this, mUpperArrayAdapter);
        upper.setAdapter(mUpperMarkingAdapter);
        upper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                setCurrentMatch(pos, SetMatchReason.USERCLICKED);
            }
        });

        setCurrentMatch(mCurrentMatch, SetMatchReason.INITIAL);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setCurrentMatch(mCurrentMatch, SetMatchReason.RESUME);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RecordID[] tempMatches = new RecordID[mMatches.size()];
        for (int i = 0; i < mMatches.size() ; ++i) {
            tempMatches[i] = mMatches.get(i);
        }
        outState.putSerializable(EXTRA_MATCHES, tempMatches);
        outState.putSerializable(EXTRA_DISTANCES, mDistances.toArray(new Double[0]));
        outState.putInt("currentmatch", mCurrentMatch);
        outState.putBoolean("retain_helpscreen", mRetainShowHelp);
    }

    /**
     * Set the current match pane to display and update the header to reflect the change
     *
     * @param which     The matches array index to set as the current match in the upper match pane
     * @param reason    The reason we're updating the current match
     */
    private void setCurrentMatch(int which, SetMatchReason reason) {

        // The previous index is kept so a click can tell whether the match actually changed.
        int currentMatch = mCurrentMatch;
        mCurrentMatch = which;

        TextView matchheader = ((TextView) findViewById(R.id.situationmatch_similar_header_tv));
        if (mMatches.size() > 0) {
            Record r = getRecordFromId(mMatches.get(mCurrentMatch));
            SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.situationmatch_hit_x_at_date_format), Locale.getDefault());
            // The header shows the match number 1-based. secs is converted to milliseconds for
            // formatting.
            matchheader.setText(getResources().getString(R.string.situationmatch_hit_x_at_date, mCurrentMatch + 1, df.format(r.secs * 1000L)));
            int pos = mDateAdapter.getPosition(r);
            mMarkingAdapter.setMarkedPosition(pos);
            // Lookup the same record in the current adapter
            int currPos = mUpperArrayAdapter.getPosition(r);
            mUpperMarkingAdapter.setMarkedPosition(currPos);
            // Check if we're moving... only do this on the first display
            if (reason == SetMatchReason.INITIAL) {
                ListView currView = (ListView) findViewById(R.id.showmatch_list_current);
                // If the item is not comfortably visible, scroll there
                if (currPos - 1 < currView.getFirstVisiblePosition() || currPos + 1 > currView.getLastVisiblePosition())
                    currView.smoothScrollToPosition(currPos);
            }

            // Scroll to the correct position and mark it with a marker
            for (int i = 0; i < mMarkingAdapter.getCount(); ++i) {
                if (r.equals(mMarkingAdapter.getItem(i))) {
                    // Get the listview for easier access

                    ListView lv = (ListView) findViewById(R.id.showmatch_list);
                    if (reason ==SetMatchReason.INITIAL) {
                        // Scroll the selected item to top row and show 2 items before
                        lv.setSelection(i);
                        // Selecting and then scrolling to i - 2 while keeping i visible leaves two
                        // rows shown above the match.
                        lv.smoothScrollToPosition(i - 2, i);
                    } else if (reason == SetMatchReason.USERCLICKED) {
                        // Check if it's moving downwards, or we need to scroll to position
                        boolean scrolldown = true;
                        // A row already on screen is not scrolled to again unless the match itself
                        // changed.
                        if ((i >= lv.getFirstVisiblePosition() && i <= lv.getLastVisiblePosition())) {
                            scrolldown = false;
                        }
                        if (currentMatch != mCurrentMatch||scrolldown) {
                            // Scroll the selected item to top row and show 2 items before
                            int height = lv.getHeight();
                            if (lv.getFirstVisiblePosition()>=i) {
                                // This offset is used both for the selection and as the test below
                                // that picks the scroll direction.
                                height = -300;
                            }
                            lv.setSelectionFromTop(i, height);
                            if (height == -300) {
                                lv.smoothScrollToPosition(i-2, i );
                            } else {
                                // Scrolls toward i + 10 while keeping i - 2 visible, so the rows
                                // after the match come into view.
                                lv.smoothScrollToPosition(i + 10, i - 2);
                            }
                        }
                    }
                    break;

                }
            }
        }
    }

    /**
     * Get the record with the given id from the internal record list object
     *
     * @param r The record to find
     * @return The requested record, or null if not present in the list
     */
    private Record getRecordFromId(RecordID r) {
        for (Record c : mRecords) {
            if (r.equals(c.getID())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Get the next glucose record after the given insulin record
     *
     * @param i The insulin record to find the matching glucose record for
     * @return The glucose record, or null if none is found
     */
    private GlucoseRecord getNextGlucoseRecord(InsulinRecord i) {
        // Walk the records backwards until we hit i, then return the first GlucoseRecord found from there
        boolean found = false;
        // With newest-first order, walking from the end goes forward in time. The first glucose
        // record at or after the insulin record is returned. The insulin record itself never
        // matches, because it is not a GlucoseRecord.
        for (int idx = mRecords.size() - 1; idx >= 0; --idx) {
            if (mRecords.get(idx).equals(i)) {
                found = true;
            }
            if (found && mRecords.get(idx) instanceof GlucoseRecord) {
                return (GlucoseRecord) mRecords.get(idx);
            }

        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // While the help overlay is shown, back closes it instead of leaving the activity.
        if (mRetainShowHelp) {
            showHelp(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_menu_matching_records, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.menu_help) {
            showHelp(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * this will update the position of the help screen after the content view is available.
     */
    private void setupHelpView() {
        // Runs only once, because the margins and sizes are added with +=. A second run would
        // shift the overlays again. It needs laid-out views for positions and measured sizes.
        if (mHelpViewSetupOnce) return;
        mHelpViewSetupOnce = true;
        // Position each help layout over the view it describes
        Iterator<Integer> iter = mHelpViewMapping.keySet().iterator();
        while (iter.hasNext()) {
            Integer key = iter.next();
            View mFocusView = (View)findViewById(key);
            LinearLayout mFocusLayout = (LinearLayout)findViewById(mHelpViewMapping.get(key));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mFocusLayout.getLayoutParams();

            // Adjust layout params
            layoutParams.leftMargin += mFocusView.getLeft();
            layoutParams.topMargin += mFocusView.getTop();
            layoutParams.width += mFocusView.getMeasuredWidth();
            layoutParams.height += mFocusView.getMeasuredHeight();
            mFocusLayout.setLayoutParams(layoutParams);

        }
        ((RelativeLayout)findViewById(R.id.help_overlay)).setOnClickListener(new OnClickListenerStats(((DiabetesDiaryApplication)getApplication()), getClass().getSimpleName(), "ShowHelp") {
            @Override
            public void onClick(View v) {
                showHelp(false);
            }
        });
    }

    private void showHelp(boolean show) {
        if (show) {
            setupHelpView();
            ((RelativeLayout)findViewById(R.id.help_overlay)).setVisibility(View.VISIBLE);

        } else {
            ((RelativeLayout)findViewById(R.id.help_overlay)).setVisibility(View.GONE);
        }
        // Kept in saved state so the overlay comes back after the activity is recreated.
        mRetainShowHelp = show;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the help state once the window has focus and the views are laid out. This also
        // hides the overlay when it is off.
        if (hasFocus) {
            showHelp(mRetainShowHelp);
        }
    }
}
