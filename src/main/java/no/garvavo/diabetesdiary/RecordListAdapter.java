/*
 * Binds diary records to list rows. getView inflates or reuses one row layout, and getViewHelper
 * fills in the value, icon and unit by the record's concrete type, then the date, the comment, a
 * glucose-level background and an activity-span marker. Subclasses own the data: they supply
 * getItem, getPosition and getActivityStatus, plus getCount, which BaseAdapter leaves
 * unimplemented. Rows are recycled, so each bind resets the background and the activity views
 * before setting them.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.WeightRecord;

public abstract class RecordListAdapter extends BaseAdapter {

  /**
   * Where a row sits within an activity span, as reported by getActivityStatus. NONE, and any
   * value the switch does not match, leave the marker hidden.
   */
  protected enum ActivityStatus {
    NONE, START, MIDDLE, END, START_END
  }

  private final Context mContext;
  /**
   * Layout resource id inflated for every new row.
   */
  private final int mResource;

  public RecordListAdapter(Context context, int resource) {
    super();

    mContext = context;
    mResource = resource;
  }

  @Override
  public int getViewTypeCount() {
    // There is a single view type, so a recycled row may have shown a different kind of record.
    // For that reason getViewHelper overwrites or resets each view it touches.
    return 1;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent and without attaching it, so the list adds the returned row
      // itself.
      view = vi.inflate(mResource, null, false);
    }

    Record record = (Record)getItem(position);
    getViewHelper(record, position, view);
    return view;
  }

  protected Context getContext() { return mContext; }

  @Override
  public abstract Record getItem(int position);

  public abstract int getPosition(Record record);

  /**
   * Called once per bound row, with the same position that was passed to getView.
   */
  protected abstract ActivityStatus getActivityStatus(int pos);

  private void getViewHelper(Record record, int pos, View view) {
    if (record instanceof GlucoseRecord) {
      ((TextView)view.findViewById(R.id.list_value)).setText(UnitTools.formatValueShort(mContext, (GlucoseRecord)record));
      ((ImageView)view.findViewById(R.id.list_record_icon)).setImageResource(R.drawable.blood_glucose_drop);
      ((TextView)view.findViewById(R.id.list_unit)).setText(UnitTools.getBgUnit(mContext));
    } else if (record instanceof InsulinRecord) {
      ((TextView)view.findViewById(R.id.list_value)).setText(UnitTools.formatValueShort((InsulinRecord) record));
      ((ImageView)view.findViewById(R.id.list_record_icon)).setImageResource(R.drawable.insulin_syringe);
      ((TextView)view.findViewById(R.id.list_unit)).setText(R.string.insulin_units);
    } else if (record instanceof CarbRecord || record instanceof CaloriesRecord) {
      // Carb and calorie records share the cutlery icon; only the formatted value and the unit
      // string differ.
      if (record instanceof CarbRecord) {
        ((TextView) view.findViewById(R.id.list_value)).setText(UnitTools.formatValueShort((CarbRecord) record));
        ((TextView) view.findViewById(R.id.list_unit)).setText(R.string.carb_units);
      } else {
        ((TextView) view.findViewById(R.id.list_value)).setText(UnitTools.formatValueShort((CaloriesRecord) record));
        ((TextView) view.findViewById(R.id.list_unit)).setText(R.string.kcal);
      }
      ((ImageView) view.findViewById(R.id.list_record_icon)).setImageResource(R.drawable.carbohydrates_cutlery);
    } else if (record instanceof ActivityRecord) {
      ((TextView)view.findViewById(R.id.list_value)).setText(UnitTools.formatValueShort((ActivityRecord)record));
      ((ImageView)view.findViewById(R.id.list_record_icon)).setImageResource(R.drawable.activity_man);
      ((TextView)view.findViewById(R.id.list_unit)).setText(R.string.activity_units);
    } else if (record instanceof WeightRecord) {
      ((TextView)view.findViewById(R.id.list_value)).setText(UnitTools.formatValueShort(mContext, (WeightRecord)record));
      ((ImageView)view.findViewById(R.id.list_record_icon)).setImageResource(R.drawable.weight);
      ((TextView) view.findViewById(R.id.list_unit)).setText(UnitTools.getWeightUnit(mContext));
    } else if (record instanceof MedicationRecord) {
      ((TextView)view.findViewById(R.id.list_value)).setText(UnitTools.formatValueShort((MedicationRecord)record));
      ((ImageView)view.findViewById(R.id.list_record_icon)).setImageResource(R.drawable.medication);
      ((TextView)view.findViewById(R.id.list_unit)).setText(R.string.medication_units);
    }
    ((TextView)view.findViewById(R.id.list_date)).setText(record.formatDateTime(UnitTools.timeFormat(mContext)));

    ((TextView)view.findViewById(R.id.list_comment)).setText(record.comments);


    // Pick the correct background color
    int bg = 0;
    View bgView = view.findViewById(R.id.list_value_level);
    if (record instanceof GlucoseRecord) {
      int c;
      final int v = ((GlucoseRecord) record).getValue();
      // Both marker values are checked before the threshold tests, so they get the tile and never
      // a low, normal or high colour.
      if (v == Integer.MIN_VALUE) {
        // Special marker value, shown with the out-of-bounds tile
        bgView.setBackgroundResource(R.drawable.meter_oob_tile);
      } else if (v == Integer.MIN_VALUE + 1) {
        // Special marker value, shown with the out-of-bounds tile
        bgView.setBackgroundResource(R.drawable.meter_oob_tile);
      } else {
        // Normal value
        final double glucose = v;
        // Low is tested first, so a value that meets both the low and the high check is shown as
        // low. A value that meets neither is normal.
        if (UnitTools.isGlucoseLowColor(glucose)) {
          c = ContextCompat.getColor(mContext, R.color.low);
        } else if (UnitTools.isGlucoseHighColor(glucose)) {
          c = ContextCompat.getColor(mContext, R.color.high);
        } else {
          c = ContextCompat.getColor(mContext, R.color.normal);
        }
        bgView.setBackgroundColor(c);
      }
    } else {
      // Non-glucose rows get colour 0, which is fully transparent, so a colour left by a recycled
      // glucose row does not linger.
      bgView.setBackgroundColor(bg);
    }

    // Update activity length view, setting its visibility to GONE if view is not going to be used
    View activityLengthView = view.findViewById(R.id.list_activity_length);
    // Hidden first so that NONE, or a row recycled from an activity row, shows no marker. The
    // cases below only turn it back on.
    activityLengthView.setVisibility(View.GONE);
    switch (getActivityStatus(pos)) {
      // START puts a line in the top image and a circle in the middle, and clears the bottom image
      // with resource 0.
      case START:
        activityLengthView.setVisibility(View.VISIBLE);
        ((ImageView)view.findViewById(R.id.list_activity_length_top)).setImageResource(R.drawable.activity_length);
        ((ImageView)view.findViewById(R.id.list_activity_length_middle)).setImageResource(R.drawable.activity_length_circle);
        ((ImageView)view.findViewById(R.id.list_activity_length_bottom)).setImageResource(0);
        break;
      // END mirrors START: a circle in the middle and a line in the bottom image, with the top
      // cleared.
      case END:
        activityLengthView.setVisibility(View.VISIBLE);
        ((ImageView)view.findViewById(R.id.list_activity_length_top)).setImageResource(0);
        ((ImageView)view.findViewById(R.id.list_activity_length_middle)).setImageResource(R.drawable.activity_length_circle);
        ((ImageView)view.findViewById(R.id.list_activity_length_bottom)).setImageResource(R.drawable.activity_length);
        break;
      // START_END draws only the circle, with both line images cleared.
      case START_END:
        activityLengthView.setVisibility(View.VISIBLE);
        ((ImageView)view.findViewById(R.id.list_activity_length_top)).setImageResource(0);
        ((ImageView)view.findViewById(R.id.list_activity_length_middle)).setImageResource(R.drawable.activity_length_circle);
        ((ImageView)view.findViewById(R.id.list_activity_length_bottom)).setImageResource(0);
        break;
      // MIDDLE draws the line in all three images, giving an unbroken line through the row.
      case MIDDLE:
        activityLengthView.setVisibility(View.VISIBLE);
        ((ImageView)view.findViewById(R.id.list_activity_length_top)).setImageResource(R.drawable.activity_length);
        ((ImageView)view.findViewById(R.id.list_activity_length_middle)).setImageResource(R.drawable.activity_length);
        ((ImageView)view.findViewById(R.id.list_activity_length_bottom)).setImageResource(R.drawable.activity_length);
        break;
      default:
        break;
    }
  }
}
