/*
 * Supplies food autocomplete suggestions from the food database, each showing a name with
 * carbohydrates or energy per 100 g. The filter splits the typed text into words and queries items
 * whose name contains every word. When the text reaches the threshold, it sorts those items by
 * match quality and caches the list. Below the threshold it caches nothing, and getCount and
 * getItem rerun the query for the latest text on each call.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FoodTableAdapter extends BaseAdapter implements Filterable {

    public static final int UNITS_CARBS = 0;
    public static final int UNITS_KCAL = 1;

    private static final int ROWVIEWID = R.layout.food_complete_item;
    private static final int TEXTVIEWID = R.id.food_complete_text;
    private static final int CARBOVIEWID = R.id.food_complete_carbo;

    private int mThreshold;
    private int mUnits;

    private final Context mContext;
    private SQLiteDatabase mDb;
    private List<FoodItemCarboTriple> mSortedItems;
    private CharSequence mLatestConstraint;

    /**
     * Holds one row as display strings. The constructor converts the kJ value to whole
     * kilocalories by multiplying by 0.239 and truncating, so 1000 kJ becomes 239. toString(units)
     * uses the same 0 and 1 codes as UNITS_CARBS and UNITS_KCAL and returns null for any other
     * value.
     */
    protected static class FoodItemCarboTriple {
	String name;
	String carbo;
	String kcal;
	FoodItemCarboTriple(String n, String c, String k) {
	    name = n;
	    carbo = c;
	    int i = (int)(Double.valueOf(k) * .239);
	    kcal  = Integer.toString(i);
	}
	public String toString() { return toString(0); }
	public String toString(int units) {
	    if (units == 0) {
		return name + " (" + carbo + "g/100g)";
	    } else if (units == 1) {
		return name + " (" + kcal + "kcal/100g)";
	    }
	    return null;
	}
    }

    public FoodTableAdapter(Context c, SQLiteDatabase db) {
	if (c == null)
	    throw new NullPointerException();
	mContext = c;
	mThreshold = 0;
	mUnits = UNITS_CARBS;
	mDb = db;
	mSortedItems = null;
	mLatestConstraint = null;
    }

    private Context getContext() { return mContext; }

    public void setDatabase(SQLiteDatabase db) {
	mDb = db;
    }

    public void setThreshold(int threshold) {
	// Negative thresholds are clamped to 0; with 0, any non-null text is sorted and cached.
	mThreshold = Math.max(0, threshold);
    }

    public void setUnits(int units) {
	mUnits = units;
    }

    public int getUnits() {
	return mUnits;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View v = convertView;
	if (v == null) {
	    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    v = vi.inflate(ROWVIEWID, parent, false);
	}
	FoodItemCarboTriple item = getItem(position);
	TextView tv = (TextView)v.findViewById(TEXTVIEWID);
	tv.setText(item.name);
	// For a units value other than the two constants, the second text view is left as it was,
	// including any text from a recycled view.
	if (mUnits == UNITS_CARBS) {
	    tv = (TextView)v.findViewById(CARBOVIEWID);
	    tv.setText(mContext.getResources().getString(R.string.food_table_autocomplete_item_carbs) + "  " + item.carbo + " g " + mContext.getResources().getString(R.string.food_table_autocomplete_per_100g));
	} else if (mUnits == UNITS_KCAL) {
	    tv = (TextView)v.findViewById(CARBOVIEWID);
	    tv.setText(mContext.getResources().getString(R.string.food_table_autocomplete_item_energy) + "  " + item.kcal + " kcal " + mContext.getResources().getString(R.string.food_table_autocomplete_per_100g));
	}
	return v;
    }

    private String[] splitConstraint(CharSequence constraint) {
	String[] params = new String[0];
	// Null or empty text gives an empty array, which makes queryFoodItems select every row.
	if (constraint != null && !constraint.equals("")) {
	    // remove e.g. (371.32/100g)
	    String tmp = constraint.toString().replaceAll("\\(\\d+\\.?\\d+/100g\\)", "");
	    // The text is split on spaces, commas, periods and semicolons, and empty pieces from
	    // repeated separators are dropped, so "apple, raw" becomes apple and raw.
	    String[] items = tmp.split(" |,|\\.|;");
	    List<String> list = new ArrayList<String>();
	    for (String item : items) {
		if (item != null && item.length() > 0)
		    list.add(item);
	    }
	    params = list.toArray(new String[list.size()]);
	}
	return params;
    }

    private Cursor queryFoodItems(String[] params) {
	String selection = null;
	if (params != null && params.length > 0) {
	    // Each word is wrapped in % in place and all words must match through AND. Callers that
	    // still need the plain words must pass a copy. The words are bound as arguments, not
	    // spliced into the SQL.
	    params[0] = "%" + params[0] + "%";
	    selection = "fooditem like ?";
	    for (int i = 1; i < params.length; ++i) {
		selection += " AND fooditem like ?";
		params[i] = "%" + params[i] + "%";
	    }
	}
	return mDb.query("food", new String[]{"_id", "fooditem", "carbohydrates", "kj"}, selection, params, null, null, null);
    }

    @Override
    public Filter getFilter() {
	return new Filter() {

	    @Override
	    public CharSequence convertResultToString(Object value) {
		return ((FoodItemCarboTriple)value).name;
	    }

	    @Override
	    protected Filter.FilterResults performFiltering(CharSequence constraint) {
		FilterResults res = new FilterResults();
		if (mDb != null) {
		    String[] params = splitConstraint(constraint);
		    // the query wraps its arguments in wildcards, so keep the plain words for sorting
		    Cursor cursor = queryFoodItems(params.clone());
		    // Below the threshold only the row count is reported and values stay null, which
		    // publishResults turns into a cleared cache.
		    if (constraint != null && constraint.length() >= mThreshold) {
			List<FoodItemCarboTriple> list = new ArrayList<FoodItemCarboTriple>();
			if (cursor.moveToFirst()) {
			    do {
				FoodItemCarboTriple triple = new FoodItemCarboTriple(cursor.getString(cursor.getColumnIndex("fooditem")),
										     Float.toString(cursor.getFloat(cursor.getColumnIndex("carbohydrates"))),
										     Float.toString(cursor.getFloat(cursor.getColumnIndex("kj"))));
				list.add(triple);
			    } while (cursor.moveToNext());
			}
			// params still holds the unwrapped words here; the comparator lowercases them in
			// place.
			Collections.sort(list, new FoodItemsComparator(params));
			res.count = list.size();
			res.values = list.toArray(new FoodItemCarboTriple[0]);
		    } else {
			res.count = cursor.getCount();
			res.values = null;
		    }
		    cursor.close();
		}
		return res;
	    }

	    @Override
	    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
		// Copying into a new list keeps the adapter's data apart from the results object.
		if (results.values instanceof FoodItemCarboTriple[]) {
		    List<FoodItemCarboTriple> list = Arrays.asList((FoodItemCarboTriple[])results.values);
		    mSortedItems = new ArrayList<FoodItemCarboTriple>(list);
		} else {
		    mSortedItems = null;
		}
		mLatestConstraint = constraint;
		notifyDataSetChanged();
	    }
	};
    }

    @Override
    public int getCount() {
	int count = 0;
	// Without a cached list, each call opens and closes a fresh cursor for the latest text.
	if (mSortedItems != null) {
	    count = mSortedItems.size();
	} else if (mDb != null) {
	    Cursor cursor = queryFoodItems(splitConstraint(mLatestConstraint));
	    count = cursor.getCount();
	    cursor.close();
	}
	return count;
    }

    @Override
    public FoodItemCarboTriple getItem(int position) {
	FoodItemCarboTriple triple = null;
	if (mSortedItems != null) {
	    triple = mSortedItems.get(position);
	} else if (mDb != null) {
	    Cursor cursor = queryFoodItems(splitConstraint(mLatestConstraint));
	    // A position past the end of the cursor yields null.
	    if (cursor.moveToPosition(position)) {
		triple = new FoodItemCarboTriple(cursor.getString(cursor.getColumnIndex("fooditem")),
						 Float.toString(cursor.getFloat(cursor.getColumnIndex("carbohydrates"))),
						 Float.toString(cursor.getFloat(cursor.getColumnIndex("kj"))));
	    }
	    cursor.close();
	}
	return triple;
    }

    @Override
    public long getItemId(int position) {
	// IDs are just positions, so they change whenever the filtered list changes.
	return position;
    }
    
    private static class FoodItemsComparator implements Comparator<FoodItemCarboTriple> {

	private final String[] mSearchItems;

	public FoodItemsComparator(String[] searchItems) {
	    mSearchItems = searchItems;
	    for (int i = 0; i < mSearchItems.length; ++i) {
		mSearchItems[i] = mSearchItems[i].toLowerCase();
	    }
	}

	/**
	 * Scores a name by its words in order. For the first word, equal to a search word gives 8,
	 * starting with one gives 7 and ending with one gives 6. Later words give 5, 4 and 3 for the
	 * same checks, and no match gives 2. The first hit returns, so for apple, "Apple raw" scores 8
	 * and "Green apple" scores 5.
	 */
	private int getScore(String s) {
	    String[] resultItems = split(s);
	    for (int i = 0; i < resultItems.length; ++i) {
		String r = resultItems[i].toLowerCase();
		for (String p : mSearchItems) {
		    if (i == 0 && p.compareToIgnoreCase(r) == 0)
			return 8;
		    else if (i == 0 && r.startsWith(p))
			return 7;
		    else if (i == 0 && r.endsWith(p))
			return 6;
		    else if (p.compareToIgnoreCase(r) == 0)
			return 5;
		    else if (r.startsWith(p))
			return 4;
		    else if (r.endsWith(p))
			return 3;
		}
	    }
	    return 2;
	}

	private String[] split(String s) {
	    return s.split(" |,|\\.|;");
	}

	@Override
	public int compare(FoodItemCarboTriple mvt1, FoodItemCarboTriple mvt2) {
	    int s1 = getScore(mvt1.name);
	    int s2 = getScore(mvt2.name);
	    // Subtracting s1 from s2 puts higher scores first, and Collections.sort is stable, so
	    // equal scores keep the query's row order.
	    return s2 - s1;
	}
    }

}
