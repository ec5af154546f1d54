/*
 * Wraps the app's private SharedPreferences file as typed getters and setters, with one key
 * constant per setting. Most values, numbers included, are stored as strings and parsed on read,
 * with a fallback when the key is absent or empty; only the preferences version, the dialog flag
 * and the two glucometer counters use native int or boolean entries. Byte arrays go through
 * Base64, the last sync time through OffsetDateTime text, and notification lists through Moshi
 * JSON. Every setter uses apply(), so the in-memory value changes at once and the disk write
 * happens asynchronously.
 */
package no.garvavo.diabetesdiary.diani.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification;
import no.garvavo.diabetesdiary.diani.data.notification.NotificationTime;
import no.garvavo.diabetesdiary.diani.data.notification.UuidMoshiAdapter;

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneOffset;

import timber.log.Timber;

public class DianiSharedPreferences {

    /**
     * The public key constants let other classes reach these entries through
     * getSharedPreferences() or getString(); the private ones are reachable only through this
     * class's accessors.
     */
    public static final String PREFS_NAME = "DianiPreferences";

    public static final String PREF_BOX_NUMBER_DDBK = "BOX_NUMBER_DDBK";

    public static final String PREF_LAST_SYNC = "LAST_SYNC_OFFSET_DATETIME";

    public static final String PREF_LOWER_LIMIT = "LOWER_LIMIT";

    public static final String PREF_UPPER_LIMIT = "UPPER_LIMIT";

    public static final String PREF_DEPLOYMENT_NAME = "DEPCONF_DEPLOYMENT_NAME";

    public static final String PREF_DEPLOYMENT_CODE = "DEPCONF_DEPLOYMENT_CODE";

    public static final String PREF_USERNAME = "USER_NAME";

    private static final String PREF_PASSWORD = "USER_PASSWORD";

    private static final String PREF_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    private static final String PREF_DEVICE_NAME = "DEVICE_NAME";

    private static final String PREF_DEVICE_TYPE = "DEVICE_TYPE";

    private static final String PREF_GLUCOMETER_RECORDS_COUNT = "GLUCOMETER_RECORDS_COUNT";

    private static final String PREF_GLUCOMETER_RECORDS_START_INDEX = "GLUCOMETER_RECORDS_START_INDEX";

    private static final String PREF_ENCRYPTED_KEY = "ENCRYPTED_AES_KEY";

    private static final String PREF_INITIALIZATION_VECTOR = "INITIALIZATION_VECTOR";

    private static final String PREF_ODATA_URL = "DEPCONF_ODATA_URL";

    private static final String PREF_DEPLOYMENT_URL = "DEPCONF_WEBSERVICES_URL";

    private static final String PREF_CARBS_NOTIFICATIONS = "CARBS_NOTIFICATION";

    private static final String PREF_VERSION = "PREFERENCES_VERSION";

    private static final String PREF_SHOW_DIALOG = "SHOW_DIALOG";

    /**
     * One Moshi instance shared by all wrappers; KotlinJsonAdapterFactory maps Kotlin classes by
     * reflection, and UuidMoshiAdapter adds its conversions, for both notification lists.
     */
    private static Moshi moshi = new Moshi.Builder()
            .add(new KotlinJsonAdapterFactory())
            .add(new UuidMoshiAdapter())
            .build();

    /**
     * The List<NotificationTime> adapter is built once and reused by the carbs schedule methods,
     * while the insulin list methods build a fresh adapter on each call.
     */
    private static Type type = Types.newParameterizedType(List.class, NotificationTime.class);
    private static JsonAdapter<List<NotificationTime>> jsonAdapter = moshi.adapter(type);

    private SharedPreferences sharedPreferences;

    /**
     * MODE_PRIVATE keeps the file to this app; Android hands back the same SharedPreferences
     * object for the same name in a process, so every instance of this wrapper sees the same
     * state.
     */
    public DianiSharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives callers the raw store, for keys or listeners that have no accessor here.
     */
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Generic write for any key; since typed getters parse strings, text that is not a number
     * stored under a numeric key makes those getters throw NumberFormatException.
     */
    public void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Null when the key is absent; a key holding a non-string value makes SharedPreferences throw
     * ClassCastException.
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public String getDeploymentUrl() {
        return sharedPreferences.getString(PREF_DEPLOYMENT_URL, null);
    }

    public void setDeploymentUrl(String deploymentUrl) {
        sharedPreferences.edit().putString(PREF_DEPLOYMENT_URL, deploymentUrl).apply();
    }

    /**
     * Kept as decimal text; -1 means not set, e.g. "12345" gives 12345 while null or "" gives -1.
     */
    public long getDdbkBoxNumber() {
        String boxNumberDDBK = sharedPreferences.getString(PREF_BOX_NUMBER_DDBK, null);
        return !TextUtils.isEmpty(boxNumberDDBK) ? Long.parseLong(boxNumberDDBK) : -1;
    }

    public void setDdbkBoxNumber(long ddbkBoxNumber) {
        sharedPreferences.edit().putString(PREF_BOX_NUMBER_DDBK, String.valueOf(ddbkBoxNumber)).apply();
    }

    /**
     * Base64.DEFAULT may add line breaks and padding; the getter decodes with the same flag, so
     * the bytes round-trip unchanged.
     */
    public void setInitializationVector(byte[] initVector) {
        String base64Vector = Base64.encodeToString(initVector, Base64.DEFAULT);
        sharedPreferences.edit().putString(PREF_INITIALIZATION_VECTOR, base64Vector).apply();
    }

    /**
     * Returns null when no vector has been stored or the stored text is empty.
     */
    public byte[] getInitializingVector() {
        String base64EncodedVector = sharedPreferences.getString(PREF_INITIALIZATION_VECTOR, null);
        return !TextUtils.isEmpty(base64EncodedVector) ? Base64.decode(base64EncodedVector, Base64.DEFAULT) : null;
    }

    public String getUsername() {
        return sharedPreferences.getString(PREF_USERNAME, null);
    }

    public void setUsername(String username) {
        sharedPreferences.edit().putString(PREF_USERNAME, username).apply();
    }

    public String getPassword() {
        return sharedPreferences.getString(PREF_PASSWORD, null);
    }

    public void setPassword(String password) {
        sharedPreferences.edit().putString(PREF_PASSWORD, password).apply();
    }

    public String getEncryptedKey() {
        return sharedPreferences.getString(PREF_ENCRYPTED_KEY, null);
    }

    public void setEncryptedKey(String encryptedAESKey) {
        sharedPreferences.edit().putString(PREF_ENCRYPTED_KEY, encryptedAESKey).apply();
    }

    public String getDeploymentCode() {
        return sharedPreferences.getString(PREF_DEPLOYMENT_CODE, null);
    }

    public void setDeploymentCode(String deploymentCode) {
        sharedPreferences.edit().putString(PREF_DEPLOYMENT_CODE, deploymentCode).apply();
    }

    public String getDeploymentName() {
        return sharedPreferences.getString(PREF_DEPLOYMENT_NAME, null);
    }

    public void setDeploymentName(String deploymentName) {
        sharedPreferences.edit().putString(PREF_DEPLOYMENT_NAME, deploymentName).apply();
    }

    /**
     * With no stored value this falls back to 1970-01-01T00:00Z, so any later time compares as
     * newer; the setter's toString() gives ISO-8601 text with its offset, which parse() reads
     * back.
     */
    public OffsetDateTime getLastSyncOffsetDateTime() {
        String lastDate = sharedPreferences.getString(PREF_LAST_SYNC, null);
        return TextUtils.isEmpty(lastDate) ? OffsetDateTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC) : OffsetDateTime.parse(lastDate);
    }

    public void setLastSyncOffsetDateTime(OffsetDateTime lastRefreshDate) {
        sharedPreferences.edit().putString(PREF_LAST_SYNC, lastRefreshDate.toString()).apply();
    }

    /**
     * Appends a trailing slash so relative paths resolve under the URL, e.g. "a/odata" becomes
     * "a/odata/"; absent or empty yields null.
     */
    public String getODataUrl() {
        String url = sharedPreferences.getString(PREF_ODATA_URL, null);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Stored with String.valueOf, e.g. 3.5 becomes "3.5"; 4.0 when unset.
     */
    public double getLowerLimit() {
        String lowerLimit = sharedPreferences.getString(PREF_LOWER_LIMIT, null);
        return !TextUtils.isEmpty(lowerLimit) ? Double.parseDouble(lowerLimit) : 4.0;
    }

    public void setLowerLimit(double limit) {
        sharedPreferences.edit().putString(PREF_LOWER_LIMIT, String.valueOf(limit)).apply();
    }

    /**
     * Same text format as the lower limit; 10.0 when unset.
     */
    public double getUpperLimit() {
        String upperLimit = sharedPreferences.getString(PREF_UPPER_LIMIT, null);
        return !TextUtils.isEmpty(upperLimit) ? Double.parseDouble(upperLimit) : 10.0;
    }

    public void setUpperLimit(double limit) {
        sharedPreferences.edit().putString(PREF_UPPER_LIMIT, String.valueOf(limit)).apply();
    }

    /**
     * The whole list is written as one JSON array, replacing any earlier schedule.
     */
    public void setNotificationSchedule(List<NotificationTime> list) {
        String json = jsonAdapter.toJson(list);
        sharedPreferences.edit().putString(PREF_CARBS_NOTIFICATIONS, json).apply();
    }

    /**
     * An absent or empty entry yields a new empty list, but when Moshi throws IOException the
     * error is logged and null is returned; only IOException is caught here.
     */
    public List<NotificationTime> getNotificationList() {
        String json = sharedPreferences.getString(PREF_CARBS_NOTIFICATIONS, null);
        List<NotificationTime> list = null;

        if (TextUtils.isEmpty(json)) {
            list = new ArrayList<>();
        } else {
            try {
                list = jsonAdapter.fromJson(json);
            } catch (IOException e) {
                Timber.e("Cannot parse json from settings");
            }
        }
        return list;
    }

    public String getDeviceName() {
        return sharedPreferences.getString(PREF_DEVICE_NAME, null);
    }

    public void setDeviceName(String deviceName) {
        sharedPreferences.edit().putString(PREF_DEVICE_NAME, deviceName).apply();
    }

    public String getDeviceAddress() {
        return sharedPreferences.getString(PREF_DEVICE_ADDRESS, null);
    }

    public void setDeviceAddress(String address) {
        sharedPreferences.edit().putString(PREF_DEVICE_ADDRESS, address).apply();
    }

    /**
     * Stored as text like the box number; -1 when unset, and non-numeric text throws
     * NumberFormatException.
     */
    public int getDeviceType() {
        String type = sharedPreferences.getString(PREF_DEVICE_TYPE, null);
        return !TextUtils.isEmpty(type) ? Integer.parseInt(type) : -1;
    }

    public void setDeviceType(int deviceType) {
        sharedPreferences.edit().putString(PREF_DEVICE_TYPE, String.valueOf(deviceType)).apply();
    }

    /**
     * Native int entry; 0 until first written.
     */
    public int getPreferencesVersion() {
        return sharedPreferences.getInt(PREF_VERSION, 0);
    }

    public void setPreferencesVersion(int version) {
        sharedPreferences.edit().putInt(PREF_VERSION, version).apply();
    }

    /**
     * Native boolean entry; false until first written.
     */
    public boolean getShowBtMigrationDialog() {
        return sharedPreferences.getBoolean(PREF_SHOW_DIALOG, false);
    }

    public void setShowBtMigrationDialog(boolean value) {
        sharedPreferences.edit().putBoolean(PREF_SHOW_DIALOG, value).apply();
    }

    /**
     * Kept as an int under the GLUCOMETER_RECORDS_COUNT key; 0 until first set.
     */
    public int getLastGlucometerRecordSequnceNumber() {
        return sharedPreferences.getInt(PREF_GLUCOMETER_RECORDS_COUNT, 0);
    }

    public void setLastGlucometerRecordSequnceNumber(int lastRecordSequenceNumber) {
        sharedPreferences.edit().putInt(PREF_GLUCOMETER_RECORDS_COUNT, lastRecordSequenceNumber).apply();
    }

    /**
     * Native int entry under its own key; 0 until first set.
     */
    public int getGlucometersStartIndexOfRecords() {
        return sharedPreferences.getInt(PREF_GLUCOMETER_RECORDS_START_INDEX, 0);
    }

    public void setGlucometersStartIndexOfRecords(int startIndexOfRecords) {
        sharedPreferences.edit().putInt(PREF_GLUCOMETER_RECORDS_START_INDEX, startIndexOfRecords).apply();
    }

    /**
     * Reads the literal key the setter writes; an absent key gives an empty list and an
     * IOException is logged and also gives an empty list. The cast to ArrayList depends on the
     * adapter returning an ArrayList instance.
     */
    public ArrayList<InsulinNotification> getInsulinNotificationsList() {
        String notificationsJson = sharedPreferences.getString("INSULIN_NOTIFICATIONS", null);
        ParameterizedType type = Types.newParameterizedType(List.class, InsulinNotification.class);
        JsonAdapter<List<InsulinNotification>> jsonAdapter = moshi.adapter(type);
        ArrayList<InsulinNotification> notifications;

        try {
            notifications = notificationsJson != null ? (ArrayList<InsulinNotification>) jsonAdapter.fromJson(notificationsJson) : new ArrayList<>();
        } catch (IOException e) {
            Timber.e(e);
            notifications = new ArrayList<>();
        }
        return notifications;
    }

    /**
     * Serializes the list with a per-call adapter and stores it under the same literal key the
     * getter reads.
     */
    public void setInsulinNotificationsList(List<InsulinNotification> list) {
        ParameterizedType type = Types.newParameterizedType(List.class, InsulinNotification.class);
        JsonAdapter<List<InsulinNotification>> jsonAdapter = moshi.adapter(type);
        String notificationsJson = jsonAdapter.toJson(list);

        sharedPreferences.edit().putString("INSULIN_NOTIFICATIONS", notificationsJson).apply();
    }
}
