package no.garvavo.diabetesdiary.fullflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import no.garvavo.diabetesdiary.R;

/**
 * Utility class for FullFlow system-wide preferences.
 */
public class FullFlowPreferences {

    private Context mContext;

    public FullFlowPreferences(Context context) {
        this.mContext = context;
    }

    /**
     * Symmetric Key for FullFlow encryption process getter method.
     * @return the symmetric key as string.
     */
    public String getSymmetricKey() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getString(mContext.getString(R.string.pref_fullflow_db_encryption_key), null);
    }

    /**
     * Symmetric Key for FullFlow encryption process setter method.
     */
    public void setSymmetricKey(String symmetricKey) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(mContext.getString(R.string.pref_fullflow_db_encryption_key), symmetricKey);
        editor.commit();
    }

    /**
     * User FullFlow generated (hubro server side) username getter method.
     * @return the username as string.
     */
    public String getUsername() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getString(mContext.getString(R.string.pref_fullflow_generated_username_key), null);
    }

    /**
     * User FullFlow generated (hubro server side) username setter method.
     */
    public void setUsername(String generatedUsername) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(mContext.getString(R.string.pref_fullflow_generated_username_key), generatedUsername);
        editor.commit();
    }

    /**
     * Returns whatever TimeStamp time was saved the last time upload gone successful. If no
     * value is found, 0 is returned.
     *
     * @return last successful FullFlow upload timestamp in seconds.
     */
    public int getLastSuccessUpload() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        final Resources res = mContext.getResources();
        int lastTry = settings.getInt(res.getText(R.string.pref_fullflow_last_upload_time_key).toString(), 0);
        return lastTry;
    }

    /**
     * Stores the current time in seconds as the last successful upload timestamp.
     */
    public void setLastSuccessUpload() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        final Resources res = mContext.getResources();
        int currentTimeStamp = (int) (System.currentTimeMillis() / 1000L);
        editor.putInt(res.getText(R.string.pref_fullflow_last_upload_time_key).toString(), currentTimeStamp);
        editor.commit();
    }
}
