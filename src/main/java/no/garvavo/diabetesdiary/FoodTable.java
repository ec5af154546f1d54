/*
 * Keeps the app's food database file in step with the copy bundled as a raw resource.
 * createIfNecessary compares the installed file's version and the language stored in its config
 * table with the bundled version and the chosen language. When either differs, it overwrites the
 * file and stamps the new values. open then returns the database at that path, so
 * createIfNecessary should run first for queries to see current data.
 */
package no.garvavo.diabetesdiary;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FoodTable {

    private static final String TAG = LogUtils.makeLogTag("FoodTable");

    private static final String DATABASE_NAME = "mvt.db";

    private final Context mContext;

    public FoodTable(Context c) {
        mContext = c;
    }

    private Context getContext() { return mContext; }

    /**
     * Copies a static database from the application resources to the right location on internal
     * storage, if it is not already present, is an older version or has another language.
     */
    public void createIfNecessary() {
	SQLiteDatabase db = null;
	InputStream inputStream = null;
	int resourceVersion = 0;
	int databaseVersion = 0;
	Cursor cursor = null;
	String databaseLanguage = "";
	try {
	    // Opening creates an empty database when none exists yet, so its version is 0 and the
	    // config query below fails.
	    db = getContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
	    databaseVersion = db.getVersion();
	    try {
		    // A missing config table raises SQLiteException, which is ignored, so the stored
		    // language stays empty.
		    cursor = db.query("config", new String[] {"value"}, "key=\"language\"", null, null, null, null);
		    if (cursor.moveToFirst())
			    databaseLanguage = cursor.getString(cursor.getColumnIndex("value"));
	    } catch (SQLiteException e) {
	    } finally {
	    if (cursor != null)
		    cursor.close();
	    }
	} finally {
	if (db != null)
		db.close();
	}
	resourceVersion = Integer.valueOf(getContext().getResources().getString(R.string.foodtableversion));
	String resourceLanguage = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getContext().getString(R.string.food_database_language_pref_key), getContext().getString(R.string.pref_food_database_language_default));
	// The preference value AUTO means use the language the app's current resources give for the
	// bundled table.
	if (resourceLanguage.compareTo("AUTO") == 0) {
		resourceLanguage = getContext().getResources().getString(R.string.foodtablelanguage);
	}
	// Example: stored version 3 with language no against bundled version 3 with chosen language no
	// returns here. A bundled version of 4, or a chosen language of en, falls through and
	// recopies.
	if (databaseVersion >= resourceVersion && databaseLanguage.compareTo(resourceLanguage) == 0)
	    return;
	try {
	    Resources resources = getContext().getResources();
	    Configuration conf = resources.getConfiguration();
	    Locale oldLocale = conf.locale;
	    // The resource locale is switched to the chosen language only long enough to open the raw
	    // resource, so the matching locale variant of mvt is picked, and it is restored right
	    // after. forLanguageTag needs Lollipop; older systems build the Locale from the plain
	    // string.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    	conf.locale = Locale.forLanguageTag(resourceLanguage);
	    else
	    	conf.locale = new Locale(resourceLanguage);
	    resources.updateConfiguration(conf, null);
	    inputStream = getContext().getResources().openRawResource(R.raw.mvt);
	    conf.locale = oldLocale;
	    resources.updateConfiguration(conf, null);
	} catch (Resources.NotFoundException e) {
	    throw new RuntimeException("Cannot find food table database in resources. Does res/raw/mvt exist?");
	}
	BufferedOutputStream outputStream = null;
	try {
	    File file = getContext().getDatabasePath(DATABASE_NAME);
	    outputStream = new BufferedOutputStream(new FileOutputStream(file));
	    int i = inputStream.read();
	    while (i != -1) {
		outputStream.write(i);
		i = inputStream.read();
	    }
	    outputStream.flush();
	} catch (IOException ioe) {
	    // On a write failure the partial file is deleted and nothing is stamped, so the next call
	    // starts from an empty database and copies again.
	    getContext().deleteDatabase(DATABASE_NAME);
	    return;
	} finally {
	    if (inputStream != null) {
		try {
		    inputStream.close();
		} catch (IOException e) {
		}
	    }
	    if (outputStream != null) {
		try {
		    outputStream.close();
		} catch (IOException e) {
		}
	    }
	}
	// The version and language are stamped after the copy so that the check above can skip the
	// copy next time. Any existing language row is deleted first so that only one remains.
	SQLiteDatabase outputDb = getContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
	outputDb.setVersion(resourceVersion);
	outputDb.execSQL("CREATE TABLE IF NOT EXISTS config(key text not null, value)");
	outputDb.delete("config", "key=\"language\"", null);
	ContentValues values = new ContentValues();
	values.put("key", "language");
	values.put("value", resourceLanguage);
	outputDb.insert("config", null, values);
	outputDb.close();
    }

    public SQLiteDatabase open() {
	return getContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    public String getDatabaseName() {
	return DATABASE_NAME;
    }

}
