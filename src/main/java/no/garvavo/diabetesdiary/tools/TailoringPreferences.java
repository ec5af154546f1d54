/*
 * Reads and writes tailoring settings in the app's default SharedPreferences: an identification
 * code, an upload-enabled flag and the database import state. Each value is stored under a key
 * taken from string resources. Every accessor fetches the preferences again, and every setter
 * writes synchronously with commit. The import state is stored as the enum constant's name and
 * read back with valueOf, falling back to NOT_STARTED when nothing is stored.
 */
package no.garvavo.diabetesdiary.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import no.garvavo.diabetesdiary.R;

public class TailoringPreferences {

	/**
	 * Constant names are what gets stored, so renaming one makes valueOf throw
	 * IllegalArgumentException for values saved under the old name.
	 */
	public enum TAILORING_DATABASE_IMPORT_STATE {FINISHED, CANCELLED_BY_USER, NOT_STARTED}

	private static final String tailoringPreferences = "tailoringPreferences";
	private Context mContext = null;

	public TailoringPreferences(Context context) {
		this.mContext = context;
	}


	public String getIdentificationCode() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Returns null until a code has been set.
		return sp.getString(mContext.getResources().getText(R.string.pref_tailoring_identification_code).toString(), null);
	}

	public void setIdentificationCode(String code) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(mContext.getResources().getText(R.string.pref_tailoring_identification_code).toString(), code);
		// commit writes to storage before returning and blocks the calling thread while it does
		// so.
		editor.commit();
	}

	public boolean getDatabaseUploadEnabled() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Returns false until the flag has been set.
		return sp.getBoolean(mContext.getResources().getText(R.string.pref_tailoring_upload_enabled_key).toString(),
				false);
	}

	public void setDatabaseUploadEnabled(boolean newValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(mContext.getResources().getText(R.string.pref_tailoring_upload_enabled_key).toString(), newValue);
		editor.commit();
	}


	public void setTailoringDatabaseImportStatus(TAILORING_DATABASE_IMPORT_STATE newStatus) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(mContext.getString(R.string.pref_tailoring_database_import_status), newStatus.name());
		editor.commit();
	}

	public TAILORING_DATABASE_IMPORT_STATE getTailoringDatabaseImportStatus() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String key = mContext.getString(R.string.pref_tailoring_database_import_status);
		// With no stored value the default name NOT_STARTED is parsed, so a fresh install reports
		// NOT_STARTED rather than null.
		return TAILORING_DATABASE_IMPORT_STATE.valueOf(sp.getString(key, TAILORING_DATABASE_IMPORT_STATE.NOT_STARTED.name()));
	}
}
