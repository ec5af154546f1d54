/*
 * Confirmation dialog that shows a date range and a set of data-type checkboxes, and lets the user
 * allow or deny sending diary data. newInstance packs the range (as epoch millis) and a filter int
 * into the fragment arguments. onCreate restores them into two UTC calendars. onCreateView shows
 * the dates and pre-checks each box from its filter flag. On Allow, a new filter is rebuilt from
 * the checked boxes and handed, with the dates, to the host activity. onAttach must have set
 * mActivity and mListener before the buttons are wired, so the host activity has to implement
 * DataSendDialogListener.
 */
package no.garvavo.diabetesdiary.sharelive;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class DataSendDialogFragment extends DialogFragment {
    private static final String ARGUMENT_KEY_FROM = "ARGUMENT_KEY_FROM";
    private static final String ARGUMENT_KEY_FILTER = "ARGUMENT_KEY_FILTER";
    private static final String ARGUMENT_KEY_TO = "ARGUMENT_KEY_TO";
    DataSendDialogListener mListener;
    int mFilter = 0;
    /**
     * Placeholder instants; onCreate overwrites both with the millis stored by newInstance.
     */
    Calendar mFrom = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    Calendar mTo = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private Activity mActivity;

    /**
     * Only the instants and the filter are stored, so the time zone of the passed calendars is not
     * kept; onCreate restores the instants into UTC calendars.
     */
    public static DataSendDialogFragment newInstance(Calendar from, Calendar to, int filter) {
        DataSendDialogFragment frag = new DataSendDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_KEY_FILTER, filter);
        args.putLong(ARGUMENT_KEY_FROM, from.getTimeInMillis());
        args.putLong(ARGUMENT_KEY_TO, to.getTimeInMillis());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; a default of 0 is read for any missing key.
        mFilter = getArguments().getInt(ARGUMENT_KEY_FILTER);
        mFrom.setTimeInMillis(getArguments().getLong(ARGUMENT_KEY_FROM));
        mTo.setTimeInMillis(getArguments().getLong(ARGUMENT_KEY_TO));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.share_live_datasend_confirmation_dialog, container);

        // Locale date-only format in the device's default zone, so only the day of each instant is
        // shown.
        final DateFormat df = DateFormat.getDateInstance();

        TextView tv = (TextView) view.findViewById(R.id.datasend_filter_fromdate);
        tv.setText(df.format(mFrom.getTime()));
        tv = (TextView) view.findViewById(R.id.datasend_filter_todate);
        tv.setText(df.format(mTo.getTime()));

        Button btn = (Button) view.findViewById(R.id.datasend_confirmation_allow_button);
        // The click is tagged with this class's simple name and the label "ShareLiveAllow".
        btn.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) mActivity.getApplication(), getClass().getSimpleName(), "ShareLiveAllow") {
            public void onClick(View v) {
                // The filter is rebuilt from the current checkbox state, so a box the user
                // unticked is dropped even if the incoming filter had it. For example, with only
                // blood sugar and insulin checked, f = FILTER_BLOODGLUCOSE + FILTER_INSULIN.
                int f = 0;
                // Reads from getView(), the view returned by onCreateView, so the state is taken
                // at click time.
                CheckBox cb = (CheckBox) getView().findViewById(R.id.datasend_filter_bloodsugar_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_BLOODGLUCOSE;

                cb = (CheckBox) getView().findViewById(R.id.datasend_filter_insulin_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_INSULIN;

                cb = (CheckBox) getView().findViewById(R.id.datasend_filter_activity_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_ACTIVITY;

                cb = (CheckBox) getView().findViewById(R.id.datasend_filter_carbohydrates_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_CARBOHYDRATES;

                cb = (CheckBox) getView().findViewById(R.id.datasend_filter_calories_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_CALORIES;

                cb = (CheckBox) getView().findViewById(R.id.datasend_filter_weight_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_WEIGHT;

                cb = (CheckBox) getView().findViewById(R.id.datasend_filter_med_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_MED;

                cb = (CheckBox) getView().findViewById(R.id.datasend_filter_comments_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_COMMENTS;

                cb = (CheckBox) getView().findViewById(R.id.datasend_filter_goals_checkbox);
                if (cb.isChecked()) f = f + ShareLiveActivity.FILTER_GOALS;

                // The host receives the same mFrom and mTo objects this fragment holds, before the
                // dialog is dismissed.
                mListener.onRequestAccepted(mFrom, mTo, f);
                dismiss();
            }
        });

        btn = (Button) view.findViewById(R.id.datasend_confirmation_deny_button);
        btn.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) mActivity.getApplication(), getClass().getSimpleName(), "ShareLiveDeny") {
            public void onClick(View v) {
                // Denying sends the same "Denied" string as onCancel, so the host cannot tell a
                // button press from a cancel.
                mListener.onRequestDenied("Denied");
                dismiss();
            }
        });

        // Each box is checked when its flag's bits overlap mFilter. For example, mFilter =
        // FILTER_INSULIN checks only the insulin box, and mFilter = 0 leaves every box unchecked.
        CheckBox cb = (CheckBox) view.findViewById(R.id.datasend_filter_bloodsugar_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_BLOODGLUCOSE) > 0);

        cb = (CheckBox) view.findViewById(R.id.datasend_filter_insulin_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_INSULIN) > 0);

        cb = (CheckBox) view.findViewById(R.id.datasend_filter_carbohydrates_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_CARBOHYDRATES) > 0);

        cb = (CheckBox) view.findViewById(R.id.datasend_filter_activity_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_ACTIVITY) > 0);

        cb = (CheckBox) view.findViewById(R.id.datasend_filter_comments_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_COMMENTS) > 0);

        cb = (CheckBox) view.findViewById(R.id.datasend_filter_goals_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_GOALS) > 0);

        cb = (CheckBox) view.findViewById(R.id.datasend_filter_calories_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_CALORIES) > 0);

        cb = (CheckBox) view.findViewById(R.id.datasend_filter_weight_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_WEIGHT) > 0);

        cb = (CheckBox) view.findViewById(R.id.datasend_filter_med_checkbox);
        cb.setChecked((mFilter & ShareLiveActivity.FILTER_MED) > 0);

        // getDialog() exists here because the fragment is shown as a dialog.
        getDialog().setTitle(R.string.share_live_datasend_title);

        return view;
    }

    /**
     * The activity is kept so the click listeners can reach the DiabetesDiaryApplication for
     * tracking.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

        try {
            mListener = (DataSendDialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that lacks the listener interface.
            throw new ClassCastException(activity.toString() + " must implement DataSendDialogListener");
        }
    }

    /**
     * A back press or an outside touch that cancels the dialog is reported to the host as a
     * denial.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.onRequestDenied("Denied");
    }

    /**
     * Implemented by the host activity; exactly one of these calls follows each Allow, Deny or
     * cancel.
     */
    public interface DataSendDialogListener {
        void onRequestAccepted(Calendar from, Calendar to, int filter);

        void onRequestDenied(String result);
    }
}
