/*
 * Fills list rows that each pair an insulin record with a following glucose reading. getView
 * reuses or inflates a row and fillRow writes the rank, insulin dose and time, and either the
 * glucose value, time, unit and a level color or a message explaining why no reading is shown. A
 * reading counts only when it comes at most mMaxGlucoseDiffHours after the insulin.
 */
package no.garvavo.diabetesdiary.diastat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;

public class MatchResultAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Hours a glucose reading may follow the insulin and still be shown as its result.
	 */
	private final int mMaxGlucoseDiffHours;

	private final int mResource;
	/**
	 * Held as passed in, so the adapter shows whatever the caller's list holds.
	 */
	private List<RowData> mResults;

	private Context getContext() {
		return mContext;
	}

	public MatchResultAdapter(Context context, int resource, List<RowData> itemList, int maxGlucoseDiffHours) {
		mContext = context;
		mResource = resource;
		mResults = itemList;
		mMaxGlucoseDiffHours = maxGlucoseDiffHours;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent and not attached; the row is returned to the list.
			convertView = inflater.inflate(mResource, null, false);
		}
		fillRow(position, convertView);
		return convertView;
	}

	@Override
	public int getCount() {
		return mResults.size();
	}

	@Override
	public MatchResultAdapter.RowData getItem(int position) {
		return mResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		// RowData does not override hashCode here, so ids come from Object identity hashes.
		return getItem(position).hashCode();
	}

	public int getPosition(Record record) {
		for (MatchResultAdapter.RowData item : mResults) {
			// Compares against the insulin field only and returns the first matching row; 0 when
			// nothing matches, the same as the first row.
			if (record.equals(item.insulin)) return mResults.indexOf(item);
		}
		return 0;
	}

	private void fillRow(int position, View row) {
		final MatchResultAdapter.RowData item = getItem(position);

		TextView v;
		{
			v = (TextView) row.findViewById(R.id.match_list_item_distance);
			// One-based rank of the row.
			v.setText(Integer.toString(position + 1));
		}
		final InsulinRecord insulin = item.insulin;
		{
			v = (TextView) row.findViewById(R.id.match_item_insulin_value);
			v.setText(UnitTools.formatValueShort(insulin));
			v = (TextView) row.findViewById(R.id.list_date);
			v.setText(insulin.formatDateTime("HH:mm"));
		}
		GlucoseRecord glucose = item.glucose;
		if (glucose != null &&
				(glucose.secs - insulin.secs) <= mMaxGlucoseDiffHours*60*60) {
			row.findViewById(R.id.match_item_resulting_blood_value).setVisibility(View.VISIBLE);
			row.findViewById(R.id.match_item_resulting_blood_date).setVisibility(View.VISIBLE);
			row.findViewById(R.id.match_item_resulting_blood_unit).setVisibility(View.VISIBLE);
			row.findViewById(R.id.match_item_no_following_blood_obs).setVisibility(View.GONE);
			{
				{
					v = (TextView) row.findViewById(R.id.match_item_resulting_blood_value);
					v.setText(UnitTools.formatValueShort(mContext, glucose));
					v = (TextView) row.findViewById(R.id.match_item_resulting_blood_date);
					v.setText(glucose.formatDateTime("HH:mm"));
					v = (TextView) row.findViewById(R.id.match_item_resulting_blood_unit);
					v.setText(UnitTools.getBgUnit(mContext));
				}
				final View status0 = row.findViewById(R.id.list_value_level);
				int level = glucose.getValue();
				// These two extreme values get a transparent bar instead of a level color.
				if (level == Integer.MIN_VALUE) {
					status0.setBackgroundColor(0x00000000);
				} else if (level == -Integer.MAX_VALUE) {
					status0.setBackgroundColor(0x00000000);
				} else {
					// Low is checked before high, so a value passing both checks is colored low.
					if (UnitTools.isGlucoseLowColor(level)) {
						status0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.low));
					} else if (UnitTools.isGlucoseHighColor(level)) {
						status0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.high));
					} else {
						status0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.normal));
					}
				}
			}
		} else {
			row.findViewById(R.id.match_item_resulting_blood_value).setVisibility(View.GONE);
			row.findViewById(R.id.match_item_resulting_blood_date).setVisibility(View.GONE);
			row.findViewById(R.id.match_item_resulting_blood_unit).setVisibility(View.GONE);
			row.findViewById(R.id.match_item_no_following_blood_obs).setVisibility(View.VISIBLE);
			String msg;
			// Distinguishes a reading that exists but is too late from no later reading at all.
			if (glucose != null) {
				msg = mContext.getResources().getString(R.string.match_no_following_blood_obs_within_limit, mMaxGlucoseDiffHours);
			} else {
				msg = mContext.getResources().getString(R.string.match_no_following_blood_obs_at_all);
			}
			{
				v = (TextView) row.findViewById(R.id.match_item_no_following_blood_obs);
				v.setText(msg);
			}
			{
				final View status0 = row.findViewById(R.id.list_value_level);
				// Cleared explicitly because a reused row may still carry the previous row's
				// color.
				status0.setBackgroundColor(0x00000000);
			}
		}
	}

	/**
	 * One row's data; glucose may be null when no later reading exists.
	 */
	public static class RowData {
		public InsulinRecord insulin;
		public GlucoseRecord glucose;
	}
}
